package com.syvonex.engage.model.v2;

import com.syvonex.engage.view.widget.DataNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Encapsulates the values presented on a form.
 *
 * Node selector (simplified):
 *
 * value : "path.to.node.name"
 * node : "path.to.node"
 *
 */
public class DataValues {

    private final DataNotifier notifier;
    private final Map<String, Object> values;

    public DataValues(DataNotifier notifier, Map<String, Object> values) {
        this.notifier = notifier;
        this.values = values;
    }


    /**
     * Get a list of potential N values in a node(binding).
     *
     * For example, given
     *      A.B.0.x=...
     *      A.B.1.x=...
     *
     * getNodeBindings("A.B.") would return
     *      "A.B.0"
     *      "A.B.1"
     *
     */
    public List<String> getNodeBindings(String binding) {
        // The set removes duplicates, so many keys under "A.B.0." yield one "A.B.0". The returned
        // order is unspecified.
        Set<String> nodeBindings = new HashSet<String>();

        for (Map.Entry<String, Object> entry: values.entrySet()) {
            String key = entry.getKey();
            // A key with no '.' after the prefix is a value directly under the node, not a
            // member, so it is skipped. For example, the key "A.B.0" with prefix "A.B.".
            if (key != null && key.startsWith(binding) && key.indexOf(".", binding.length()) != -1) {
                String wildcard = key.substring(0,key.indexOf(".", binding.length()));
                if (wildcard.length() > 0) {
                    nodeBindings.add(wildcard);
                }
            }
        }

        return new ArrayList<String>(nodeBindings);
    }

    /**
     * Remove a node (from the bindings).
     *
     * Calls notifier.onDataValueChanged() on each binding in the node, then drops it
     * from the node copy returned by getNode().
     *
     */
    public void removeNode(String binding) {

        // This works on a TreeMap copy, so it.remove() never touches values. Any real removal
        // happens only through the notifier callbacks.
        Map<String, Object> node = this.getNode(binding);

        Iterator<Map.Entry<String, Object>> it = node.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String,Object> entry = it.next();
            try {
                // The entry is dropped only if the notify succeeds. On the listed exceptions it
                // stays and the loop carries on with the next key.
                notifier.onDataValueChanged(entry.getKey());
                it.remove();
            } catch (ClassCastException|NullPointerException|IndexOutOfBoundsException|IllegalArgumentException e) {
            }
        }
    }


    /**
     * Create an independent clone of the node (of the bindings specified).
     *
     * Modifications to the cloned node should not reflect within the values() of this object.
     *
     */
    public Map<String,Object> cloneNode(String binding) {

        Map<String, Object> node = new HashMap<String, Object>();

        for (Map.Entry<String, Object> entry: this.getNode(binding).entrySet()) {
            node.put(entry.getKey(), entry.getValue());
        }

        return node;
    }

    /**
     * Get a node of the data.
     *
     * For example, given
     *      A.x=...
     *      A.y=...
     *      B.z=...
     *
     * getNode("A") returns dict of
     *      A.x=...
     *      A.y=...
     *
     * The map returned should be independent. No changes to the map should alter the values.
     *
     */
    private Map<String,Object> getNode(String binding) {
        return new TreeMap<String, Object>(values).subMap(binding + ".", binding + ".\uFFFF");
    }

    /**
     * Get a value from a list, decided on position.
     */
    public  Object getValueFromList(String binding) {
        return getValueFromList(binding, 0);
    }


    /**
     * Get a value from a list, decided on position.
     */
    private  Object getValueFromList(String binding, int index) {

        Object value = null;

        Object obj = values.get(binding);

        // Returns null both when the key is absent and when the value is not a List. It also
        // returns null when the index is past the end.
        if (obj instanceof List) {
            List list = (List)obj;

            if (list.size() > index) {
                value = list.get(index);
            }
        }

        return value;
    }
}
