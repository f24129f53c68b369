/*
 * Builds the on-screen form for a document from its stored flow template. inflate loads the
 * template, its lookups and the user's permissions, fills a missing doc type or account from the
 * template, and then walks the first form's element tree. buildContainer hands each element to a
 * builder that creates its container or widget, and nested builders call back into buildContainer
 * with a longer binding prefix and a deeper level. Field bindings are rewritten in place as the
 * prefix path plus each field's suffix, and attachment bindings are gathered in the shared
 * DocumentContext. Content views go to increasing indexes in the content container, while action
 * buttons go to a separate action container.
 */
package com.syvonex.engage.view.common;

import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.syvonex.engage.core.exceptions.FormTemplateNotFoundException;
import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.core.forms.FormSynchroniserImpl;
import com.syvonex.engage.core.forms.GetAction;
import com.syvonex.engage.core.forms.elements.Action;
import com.syvonex.engage.core.forms.elements.Field;
import com.syvonex.engage.core.forms.elements.Flow;
import com.syvonex.engage.core.forms.elements.FormState;
import com.syvonex.engage.core.forms.elements.RepeatableSection;
import com.syvonex.engage.core.forms.elements.Section;
import com.syvonex.engage.core.forms.elements.Static;
import com.syvonex.engage.core.forms.elements.Summary;
import com.syvonex.engage.core.forms.elements.Variant;
import com.syvonex.engage.core.masterdata.LookupStoreImpl;
import com.syvonex.engage.core.permissions.Permission;
import com.syvonex.engage.core.permissions.PermissionStoreImpl;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.platform.SingleThreadDispatcher;
import com.syvonex.engage.view.computed.ComputedFactory;
import com.syvonex.engage.view.widget.ButtonWidget;
import com.syvonex.engage.view.widget.Container;
import com.syvonex.engage.view.widget.DataNotifier;
import com.syvonex.engage.view.widget.RepeatableSectionContainer;
import com.syvonex.engage.view.widget.SectionContainer;
import com.syvonex.engage.view.widget.StaticTextWidget;
import com.syvonex.engage.view.widget.SummaryContainer;
import com.syvonex.engage.view.widget.VariantContainer;
import com.syvonex.engage.view.widget.ViewContainer;
import com.syvonex.engage.view.widget.Widget;
import com.syvonex.engage.view.widget.WidgetFactory;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DocumentView {
    private DocumentContext dc;
    private String docTitle;

    public String getTitle() { return docTitle; }

    /**
     * Filled by inflate; before inflate has run, dc is still null and this call throws
     * NullPointerException.
     */
    public Set<String> getAttachmentPaths() { return dc.attachmentPaths; }

    public void inflate(AppCompatActivity activity, DataNotifier notifier, CredProvider credProvider, String language,
                        LinearLayout mainContainer, LinearLayout actionContainer,
                        Document doc, boolean forceReadonly)
            throws Exception {
        // When the template is not stored locally, a download is queued on the single-thread
        // dispatcher and the call fails at once with FormTemplateNotFoundException.
        Flow flow = FormStoreSQL.getInstance().fetch(doc.getFlow().toString(), language);
        if(flow == null){
            SingleThreadDispatcher.getInstance(activity).post(new GetAction(FormSynchroniserImpl.getInstance(), doc.getFlow(), language));
            throw new FormTemplateNotFoundException();
        }
        flow.inflateFromDB();

        // Each lookup the template names is loaded for this document's folder and flow and the
        // template's doc type, and stored in flow.lookups, which later becomes dc.lookups for the
        // widgets.
        for (String lookupId : flow.getLookups()) {
            flow.lookups.put(lookupId, LookupStoreImpl.getInstance()
                    .getCollection(doc.getFolder(), doc.getFlow(), UUID.fromString(flow.docType), lookupId, flow.language));
        }

        // The doc type is filled in before permissions are fetched, because the permission query
        // below uses doc.getDocType().
        String docType = doc.getDocType();
        if (docType == null || docType.isEmpty()) {
            doc.setDocType(flow.docType);
        }

        String account = doc.getAccount();
        if (account == null || account.isEmpty()) {
            doc.setAccount(flow.account);
        }

        List<Permission> permissions =
                PermissionStoreImpl.getInstance()
                        .fetchPermissions(doc.getFolder().toString(), doc.getDocType());

        this.docTitle = (flow.label == null) ? "" : flow.label;

        // Only the form with key "0" is built; if it is missing, the call fails as it does for a
        // missing template.
        FormState form = flow.forms.get("0");
        if (form == null) {
            throw new FormTemplateNotFoundException();
        }

        this.dc =
            new DocumentContext(
                doc.getUUID(),
                activity,
                notifier,
                credProvider,
                forceReadonly,
                flow.lookups,
                permissions,
                doc.getUnmodifiableValues()
            );

        ViewContainer contentContainer = new ViewContainer(activity);
        ViewContainer actionOutsideContainer = new ViewContainer(activity);

        // Both root containers are inserted at position 0 of the given layouts, ahead of any views
        // those layouts already hold.
        mainContainer.addView(contentContainer, 0);
        actionContainer.addView(actionOutsideContainer, 0);

        buildContainer(contentContainer, actionOutsideContainer, form.elements, "", dc, 0);
        // Runs after building and walks sections, permitted variants and fields again to record
        // attachment bindings; since attachmentPaths is a set, paths the build already added are
        // not duplicated.
        buildAttachmentPaths(form.elements, "", dc, 0);
    }

    /**
     * Returns the next free position in contentContainer: each builder gets the current index and
     * returns it advanced by the views it inserted there. For example a section followed by two
     * fields gives 1, then 2, then 3, while an action leaves the index unchanged because its
     * button goes into actionContainer. Elements of any other type are passed over.
     */
    public static int buildContainer(Container contentContainer, Container actionContainer, List<Object> elementList, String prefix, DocumentContext dc, int level) {
        int index = 0;
        for (Object element : elementList) {
            if (element instanceof Section) {
                index = buildSection((Section)element, contentContainer, actionContainer, index, prefix, dc, level);
            }
            else if (element instanceof RepeatableSection) {
                index = buildRepeatableSection((RepeatableSection)element, contentContainer, actionContainer, index, prefix, dc, level);
            }
            else if (element instanceof Variant) {
                index = buildVariant((Variant)element, contentContainer, actionContainer, index, prefix, dc, level);
            }
            else if (element instanceof Field) {
                index = buildField((Field)element, contentContainer, index, prefix, dc);
            }
            else if (element instanceof Action) {
                index = buildAction((Action)element, actionContainer, index, prefix, dc);
            }
            else if (element instanceof Static) {
                index = buildStatic((Static)element, contentContainer, index, dc);
            }
            else if (element instanceof FormState) {
                index = buildForm((FormState)element, contentContainer, actionContainer, index, dc, level);
            }
        }
        return index;
    }

    /**
     * Walks the same tree as buildContainer without creating views: sections extend the prefix,
     * variants rejected by canIgnoreVariant are skipped, and each field's binding is set to prefix
     * plus suffix before its attachment binding is recorded. Repeatable sections, actions and
     * statics are not entered.
     */
    public static void buildAttachmentPaths(List<Object> elementList, String prefix, DocumentContext dc, int level) {
        for (Object element : elementList) {
            if (element instanceof Section) {
                Section section = (Section)element;
                // A non-empty namespace adds "ns." to the prefix, so namespace "site" under prefix
                // "a." gives "a.site."; a null or empty namespace leaves the prefix as it is.
                String childPrefix = prefix + ((section.ns != null && !section.ns.isEmpty()) ? section.ns + "." : "");
                buildAttachmentPaths(section.elements, childPrefix, dc, level + 1);
            }
            else if (element instanceof Variant) {
                Variant variant = (Variant)element;
                if (!canIgnoreVariant(variant, dc)) {
                    // Variants add nothing to the prefix, so their fields bind at the same level
                    // as the variant's siblings.
                    buildAttachmentPaths(variant.elements, prefix, dc, level);
                }
            }
            else if (element instanceof Field) {
                Field field = (Field)element;
                field.setBinding(prefix + field.getBindingSuffix());
                // An "attachments" field records its own binding, while any other field with
                // attachments records its separate attachment binding.
                if (field.getType().equals("attachments")) {
                    dc.attachmentPaths.add(field.getBinding());
                }
                else if (field.hasAttachments()) {
                    dc.attachmentPaths.add(field.getAttachmentBinding());
                }
            }
        }
    }

    /**
     * Applies the same tests as buildVariant: true when the variant names a permission the user
     * lacks, or when it is bound to "status" and the document's status list does not match
     * variant.value.
     */
    private static boolean canIgnoreVariant(Variant variant, DocumentContext dc) {
        if (variant.permission != null) {
            if (!hasPermission(dc.permissions, variant.permission)) {
                return true;
            }
        }
        if ("status".equalsIgnoreCase(variant.binding)) {
            Object obj = dc.values.get(variant.binding);
            // A status value that is not an ArrayList counts as an empty list, which serializes to
            // "[]".
            ArrayList<?> list = (obj instanceof ArrayList<?>) ? (ArrayList<?>) obj : new ArrayList<>();

            String compare = (variant.value != null) ? variant.value : "[]";
            Gson gson = new Gson();
            String jList = gson.toJson(list);
            // Compares JSON text ignoring case: a status list holding "Open" serializes to
            // ["Open"] and matches a variant value of ["open"], while a null variant value matches
            // only an empty list.
            boolean match = compare.equalsIgnoreCase(jList);

            if (!match) {
                return true;
            }
        }
        return false;
    }

    /**
     * The summary id, when present, becomes a prefix segment the way a section namespace does.
     */
    public static int buildSummary(Summary summary, Container contentContainer, Container actionContainer, int index, String prefix, DocumentContext dc, int level) {
        SummaryContainer container = new SummaryContainer(dc.activity, summary, level);
        String id = summary.id;
        prefix = new StringBuilder().append(prefix).append(id != null && !id.isEmpty() ? id + "." : "").toString();

        // Set only while the children are built and reset right after; left set, it would mark
        // every later field as a summary field.
        dc.summary = true;
        buildContainer(container, actionContainer, summary.elements, prefix, dc, level + 1);
        dc.summary = false;
        contentContainer.addView(container, index);
        return index + 1;
    }

    /**
     * The section gets its own container and its children are built into it one level deeper with
     * the namespace appended; actions inside still go to the shared actionContainer.
     */
    private static int buildSection(Section section, Container contentContainer, Container actionContainer, int index, String prefix, DocumentContext dc, int level) {
        SectionContainer container = new SectionContainer(dc.activity, section, level);
        String childPrefix = prefix + ((section.ns != null && !section.ns.isEmpty()) ? section.ns + "." : "");
        buildContainer(container, actionContainer, section.elements, childPrefix, dc, level + 1);
        contentContainer.addView(container, index);
        return index + 1;
    }

    private static int buildRepeatableSection(RepeatableSection section, Container contentContainer, Container actionContainer, int index, String prefix, DocumentContext dc, int level) {
        String childprefix = prefix + ((section.ns != null && !section.ns.isEmpty()) ? section.ns + "." : "");
        // forceReadonly is applied to the section before its container is built from it.
        if (dc.forceReadonly) {
            section.setReadonly();
        }
        // The section's children are not built here; the container receives dc, the section and
        // the namespace prefix.
        RepeatableSectionContainer container = new RepeatableSectionContainer(dc, section, childprefix);
        // Attachment bindings get a "*." segment, so a field "photo" in section "items" gives the
        // path "items.*.photo".
        buildAttachmentPaths(section.elements, childprefix + "*.", dc, level + 1);
        contentContainer.addView(container, index);
        return index + 1;
    }

    /**
     * Returns the index unchanged, inserting nothing, when the permission or status test fails. A
     * shown variant gets two containers built from the same variant and values, one for its
     * content and one for its actions, and its children are built into them with prefix and level
     * unchanged.
     */
    private static int buildVariant(Variant variant, Container contentContainer, Container actionContainer, int index, String prefix, DocumentContext dc, int level) {
        if (variant.permission != null) {
            if (!hasPermission(dc.permissions, variant.permission)) {
                return index;
            }
        }
        if ("status".equalsIgnoreCase(variant.binding)) {
            Object obj = dc.values.get(variant.binding);
            ArrayList<?> list = (obj instanceof ArrayList<?>) ? (ArrayList<?>)obj : new ArrayList<>();

            String compare = (variant.value != null) ? variant.value : "[]";
            Gson gson = new Gson();
            String jList = gson.toJson(list);
            boolean match = compare.equalsIgnoreCase(jList);

            if (!match) {
                return index;
            }
        }
        // The binding is turned into its full path only after the status test, which uses the
        // binding as it stands at that point.
        variant.binding = prefix + variant.getBindingSuffix();
        VariantContainer variantContentContainer = new VariantContainer(
                dc.activity,
                dc.notifier,
                variant,
                dc.values
        );

        VariantContainer variantActionContainer = new VariantContainer(
                dc.activity,
                dc.notifier,
                variant,
                dc.values
        );

        buildContainer(variantContentContainer, variantActionContainer, variant.elements, prefix, dc, level);
        contentContainer.addView(variantContentContainer, index);
        actionContainer.addView(variantActionContainer, -1);
        return index + 1;
    }

    private static int buildForm(FormState form, Container contentContainer, Container actionContainer, int index, DocumentContext dc, int level) {
        ViewContainer container = new ViewContainer(dc.activity);
        // A nested form restarts bindings from an empty prefix, while its actions still go to the
        // enclosing actionContainer.
        buildContainer(container, actionContainer, form.elements, "", dc, level);
        contentContainer.addView(container, index);
        return index + 1;
    }

    private static int buildAction(Action action, Container actionContainer, int index, String prefix, DocumentContext dc) {
        // An action with no permission name is always shown; otherwise the user must hold the
        // named permission.
        if (action.permission == null || hasPermission(dc.permissions, action.permission)) {
            ViewContainer container = new ViewContainer(dc.activity);
            // The button gets a container only when at least one field or static produced a view;
            // fields that yield none, such as computed ones, leave the count at 0 and the button
            // gets null.
            container = (buildLimitedContainer(container, action.elements, prefix, dc) > 0) ? container : null;
            ButtonWidget widget = new ButtonWidget(dc.activity, dc.notifier, action, container, dc.values);
            actionContainer.addView(widget, -1);
        }
        return index;
    }

    /**
     * Like buildContainer but handles only fields and statics, so sections, variants or actions
     * nested in an action are not built.
     */
    private static int buildLimitedContainer(Container container, List<Object> elementList, String prefix, DocumentContext dc) {
        int index = 0;
        for (Object element : elementList) {
            if (element instanceof Field) {
                index = buildField((Field)element, container, index, prefix, dc);
            }
            else if (element instanceof Static) {
                index = buildStatic((Static)element, container, index, dc);
            }
        }
        return index;
    }

    /**
     * Sets the binding first, then either handles the field without a view or creates one through
     * WidgetFactory and inserts it at index. Computed fields only register through
     * ComputedFactory, and while skipAttachments is set, attachment fields are dropped entirely;
     * both cases return index unchanged.
     */
    private static int buildField(Field field, Container ctr, int index, String prefix, DocumentContext dc) {
        field.setBinding(prefix + field.getBindingSuffix());
        Widget widget;
        if (field.getType().equals("computed")) {
            ComputedFactory.create(field, dc.notifier, dc.credProvider, dc.permissions);
            return index;
        }
        else if (field.getType().equals("attachments")) {
            if (dc.skipAttachments) {
                return index;
            }
            else {
                dc.attachmentPaths.add(field.getBinding());
            }
        }
        else if(field.hasAttachments()) {
            if (dc.skipAttachments) {
                return index;
            }
            else {
                dc.attachmentPaths.add(field.getAttachmentBinding());
            }
        }
        // Readonly and summary flags go onto the field before the factory reads it.
        if (dc.forceReadonly) {
            field.setReadonly();
        }

        field.setSummary(dc.summary);
        widget = WidgetFactory.getInstance().create(
            dc.activity,
            dc.credProvider,
            dc.notifier,
            field,
            dc.lookups,
            dc.values
        );
        // The factory may return null, in which case nothing is inserted and the index does not
        // advance.
        if (widget != null) {
            ctr.addView(widget, index++);
        }
        return index;
    }

    private static int buildStatic(Static element, Container ctr, int index, DocumentContext dc) {
        StaticTextWidget widget = new StaticTextWidget(dc.activity, element);
        ctr.addView(widget, index++);
        return index;
    }

    /**
     * Linear search for an exact, case-sensitive match on the permission name.
     */
    private static boolean hasPermission(List<Permission> permissions, String permissionName) {
        for (Permission permission : permissions) {
            if (permission.permission.equals(permissionName)) {
                return true;
            }
        }
        return false;
    }
}
