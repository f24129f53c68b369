/*
 * Bottom sheet that lets the user pick an incident form, optionally after choosing a folder. The
 * constructor loads the active "incident" flows into flows. It then either fills a folder spinner
 * whose selection drives setIncidentGroupsForFolder, or calls that method directly for folderId.
 * That method matches the flows against the folder's group tags and lists them, and a tap hands
 * the folder and flow id to the StartActivityListener and closes the sheet.
 */
package com.syvonex.engage.view.incident;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.core.forms.IFlowStore;
import com.syvonex.engage.core.forms.elements.Flow;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.Tag;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ListBottomDialog extends BottomSheetDialog {

	private List<Flow> flows;

	private StartActivityListener listener;
	private IFlowStore flowStore;

	ListBottomDialog(Context context, StartActivityListener listener, IFlowStore flowStore, ArrayList<Tag> folders, UUID folderId) {
		super(context);

		this.listener = listener;
		this.flowStore = flowStore;

		setContentView(R.layout.incident_list_bottom_sheet);
		// Each early return below leaves the sheet with its layout but with no flows loaded and an
		// empty list.
		final Window window = this.getWindow();
		if (window == null) {
			return;
		}

		final FrameLayout bottomSheet = window.findViewById(com.google.android.material.R.id.design_bottom_sheet);
		final View siteLayout = findViewById(R.id.layout_site);
		if (bottomSheet == null || siteLayout == null) {
			return;
		}

		bottomSheet.setBackground(new ColorDrawable(Color.TRANSPARENT));

		// With folders null the folder picker is hidden; an empty but non-null list still shows
		// it, yet the else branch below loads folderId directly.
		siteLayout.setVisibility(folders == null ? View.GONE : View.VISIBLE);

		// Must run before either branch below, since setIncidentGroupsForFolder iterates flows.
		flows = FormStoreSQL.getInstance().fetchActive("incident");

		if (folders != null && folders.size() > 0) {
			setSelectFolder(folders, folderId);
		} else {
			setIncidentGroupsForFolder(folderId);
		}
	}

	private void setSelectFolder(ArrayList<Tag> folders, UUID folderId) {
		Spinner spinner = findViewById(R.id.spin_folders);

		// sort by descriptions
		Collections.sort(folders, (tag, other) -> tag.getDesc().compareTo(other.getDesc()));

		// The adapter shows the caller's own list, which the sort above reordered in place.
		ArrayAdapter<Tag> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, folders);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// If indexOf finds no match, the first folder in sorted order is selected instead.
		int selectedIndex = folders.indexOf(new Tag(folderId, ""));
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		spinner.setSelection(selectedIndex);
		// On this path the list is only filled from this listener; choosing another folder
		// rebuilds it for that folder's id.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Tag tag = (Tag) parent.getItemAtPosition(pos);
				setIncidentGroupsForFolder(tag.getUUID());
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) { }
		});
	}

	private void setIncidentGroupsForFolder(UUID folderId) {
		// Group 2 tags for the folder; a flow is kept when its docType or, failing that, its id
		// equals a tag's UUID, ignoring case.
		ArrayList<Tag> groups = DataProvider.GetMetadata().GetTagGroupTags(2, folderId);
		List<FormTag> formTags = new ArrayList<>();
		for (Flow flow : flows) {
			for (Tag tag : groups) {
				if (flow.docType.equalsIgnoreCase(tag.getUUID().toString())) {
					// A blank or missing flow label falls back to the tag description; a flow
					// matching two tags, e.g. docType on tag A and id on tag B, is added twice.
					String label = (flow.label != null && !flow.label.isEmpty()) ? flow.label : tag.getDesc();
					formTags.add(new FormTag(UUID.fromString(flow.id), label, true));
				} else if (flow.id.equalsIgnoreCase(tag.getUUID().toString())) {
					String label = (flow.label != null && !flow.label.isEmpty()) ? flow.label : tag.getDesc();
					formTags.add(new FormTag(UUID.fromString(flow.id), label, true));
				}
			}
		}

		// sort by descriptions
		Collections.sort(formTags, (tag, other) -> tag.getDesc().compareTo(other.getDesc()));

		FormTagAdapter adapter = new FormTagAdapter(getContext(), android.R.layout.simple_list_item_1);
		adapter.addAll(formTags);
		ListView listView = findViewById(R.id.list_incident_groups);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// The folderId is the one this list was built for, so a spinner change rebuilds the
			// listener with the new folder.
			Tag tag = (Tag) listView.getItemAtPosition(position);
			this.listener.startNewActivity(folderId, tag.getUUID());
			this.dismiss();
		});
	}
}
