package ca.solvaren.mobile.fragments.documents;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.BaseFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.Document;
import ca.solvaren.mobile.local.obj.DocumentType;
import ca.solvaren.mobile.ui.adapters.HeadingsListAdapter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the documents of one type, set through setDocumentType before the fragment is shown;
 * tapping an item opens it in ViewDocumentFragment.
 */
public class DocumentListFragment extends BaseFragment {
	private int docTypeId;
	private DocumentType relevantType;
	private List<Document> relevantDocuments;
	
	public void setDocumentType(int id) {
		//Store the supplied identifier
		this.docTypeId = id;
	}
	
	@Override
	protected void refresh() {
		//Make sure we have authorisation
		if (!Client.has_permission(getActivity(), Client.PERMISSION.VIEW_DOCUMENTS)) {
			displayMessage(R.string.error_no_auth);
			goHome();
			return;
		}
		
		//Make sure we have all the important parts
		if (docTypeId == 0) {
			onFail(R.string.error_missing_doc_type);
		} else {
			reloadData();
		}
	}
	
	private void reloadData() {
		//Show the progress bar
		showProgressBar();
		
		//Get the document types and documents
		Cache.get(this.getActivity(), new Cache.CacheJSONHandler() {
			@Override
			public void ready(JSONObject out) {
				//Just as a precaution, make sure we got something
				if (out == null || out.length() == 0) {
					onFail(R.string.error_no_data);
					return;
				}
				
				//Parse the data
				try {
					//Go through the document types to see which one we need
					JSONArray json_arr = out.getJSONArray("doc_types");
					
					//Continue iterating until we find the right identifier
					int i = 0;
					relevantType = null;
					// Stops at the first type whose id matches; if none matches, relevantType
					// stays null and the load fails.
					for (i = 0; i < json_arr.length(); i++) {
						//Parse the type
						DocumentType type = DocumentType.parse(json_arr.getJSONObject(i));
						
						//See if we found the right type
						if (type != null && type.getId() == docTypeId) {
							relevantType = type;
							break;
						}
					}
					
					//Make sure we found a type
					if (relevantType == null) {
						onFail(R.string.error_unknown_doc_type);
						return;
					}
					
					//Go through the documents and get the relevant ones
					json_arr = out.getJSONArray("docs");
					relevantDocuments = new LinkedList<>();
					
					//Parse the documents
					for (i = 0; i < json_arr.length(); i++) {
						Document document = Document.parse(json_arr.getJSONObject(i));
						// Documents that fail to parse or belong to another type are left out.
						if (document == null 
							|| document.getType() != relevantType.getId()) {
							continue;
						}
						relevantDocuments.add(document);
					}
					
					//Make sure we got something
					if (relevantDocuments.isEmpty()) {
						// An existing type with no documents counts as a failure, sending the user
						// home rather than to an empty list.
						onFail(R.string.error_no_docs);
						return;
					}
					
					//Order the documents
					Collections.sort(relevantDocuments);
					
					//By now, all the information should have loaded
					dismissProgressBar();
					updateUI(relevantType, relevantDocuments);
					
				} catch (JSONException e) {
					e.printStackTrace();
					onFail(R.string.error_no_data);
				}
			}
		}, "doc_types", "docs");
	}
	
	private void updateUI(DocumentType type, List<Document> documents) {
		setContentView(R.layout.fragment_list_general);
		updateTitle(type);
		populateList(documents);
	}
	
	private void updateTitle(DocumentType type) {
		View view = getView();
		if (view == null || type == null) {
			return;
		}
		
		//Display the relevant title
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(R.string.title_doc_list, type.getName()));
	}
	
	private void populateList(List<Document> docs) {
		View view = getView();
		if (view == null || docs == null) {
			return;
		}
		
		//Construct an adapter for the documents
		HeadingsListAdapter adapter = new HeadingsListAdapter();
		for (Document doc : docs) {
			adapter.addItem(doc.getId(), doc.getName());
		}
		
		//Digest it
		ListView list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter item id is the document id given to addItem, so it is cast back to
				// int here.
				onMenuItemClick((int) id);
			}
		});
	}
	
	private void onMenuItemClick(int docId) {
		//Prepare the sub fragment
		ViewDocumentFragment fragment = new ViewDocumentFragment();
		fragment.setDocumentId(docId);
		
		//Launch it
		launchFragment(fragment);
	}
	
	/**
	 * Runs on the UI thread through the view's queue. If the view is gone, nothing happens,
	 * including dismissing the progress bar.
	 */
	private void onFail(final int errorId) {
		View view = getView();
		if (view != null) {
			view.post(new Runnable() {
				@Override
				public void run() {
					dismissProgressBar();
					displayMessage(errorId);
					goHome();
				}
			});
		}
	}
}
