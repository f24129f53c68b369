/*
 * Builds a filter expression as a tree of nodes and serializes it to JSON with Gson. Each setter
 * turns its list into one Query node per item, joins those with Or or And, and ANDs the group onto
 * any filter already built. For example, two folders followed by two excluded states give
 * And(Or(Q1,Q2), And(Q3,Q4)). Build returns an empty string when no setter has added a condition.
 */
package com.syvonex.engage.core.docs;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FilterBuilder {

    private Node filter;

    public FilterBuilder()
    {
    }

    public String Build() {

        if(filter == null)
            return "";

        return filter.Build();
    }

    public FilterBuilder SetFolders(List<UUID> folders) {

        List<String> _folders = new ArrayList<>();

        for(UUID folder : folders)
        {
            // Each folder uuid becomes its string form prefixed with "~u", as the argument for $1.
            _folders.add("~u" + folder.toString());
        }

        return setConditions("_folder [= $1]", _folders, true);
    }

    public FilterBuilder setExcludedStates(List<String> states)
    {
        return setConditions("status [!= $1]", states, false);
    }

    /**
     * An empty list leaves the filter unchanged; a single item adds a bare Query node with no Or
     * or And around it.
     */
    private FilterBuilder setConditions(String condition, List<String> items, boolean useOr) {

        Node cfilter = null;

        for(String item : items) {

            List<String> args = new ArrayList<>();
            args.add(item);

            Query nf = new Query(condition, args);

            if(cfilter == null) {
                cfilter = nf;
            } else {
                if(useOr)
                    cfilter = new Or(cfilter, nf);
                else
                    cfilter = new And(cfilter, nf);
            }
        }

        if(cfilter == null) {
            return this;
        }

        if(filter == null) {
            filter = cfilter;
            return this;
        } else {
            filter = new And(filter, cfilter);
        }

        return this;
    }

    private abstract class Node {

        protected String Query = null;
        protected List<String> Args = null;
        protected Node Left;
        protected Node Right;
        protected int BinOp;

        /**
         * Gson writes these fields as JSON keys and omits null fields by default, so a leaf
         * carries Query and Args, and a branch carries Left and Right.
         */
        public String Build()
        {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    private class Or extends Node {

        public Or(Node l, Node r) {
            Left = l;
            Right = r;
            // BinOp codes node kinds: 0 is And, 1 is Or, and 2 marks a leaf query.
            BinOp = 1;
        }
    }

    private class And extends Node {

        public And(Node l, Node r)
        {
            Left = l;
            Right = r;
            BinOp = 0;
        }
    }

    private class Query extends Node {

        public Query(String q, List<String> args) {
            Query = q;
            Args = args;
            BinOp = 2;
        }
    }
}
