package ca.solvaren.mobile.fragments.documents;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.BaseFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.obj.DocumentType;
import ca.solvaren.mobile.ui.adapters.HeadingsListAdapter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top level of the document browser: lists every document type and opens DocumentListFragment for
 * the one tapped.
 */
public class DocumentTypesFragment extends BaseFragment
{
	private List<DocumentType> all_types;
	
	@Override
	protected void refresh()
	{
		//Make sure we have authorisation
		if( !Client.has_permission( getActivity(), Client.PERMISSION.VIEW_DOCUMENTS ) )
		{
			// Without permission nothing is loaded; the user is only told and sent home.
			displayMessage( R.string.error_no_auth );
			goHome();
		}
		else
		{
			reloadData();
		}
	}
	
	private void reloadData()
	{
		//Show the progress bar
		showProgressBar();
		
		//Get the available document types
		Cache.get( getActivity(), new Cache.CacheJSONHandler()
		{
			@Override
			public void ready( JSONObject out )
			{
				//Just as a precaution, ensure we got something
				if( out == null || out.length() == 0 )
				{
					onFail( R.string.error_no_data );
					return;
				}
				
				//Parse the types of documents
				try
				{
					//Get the types of documents
					JSONArray arr = out.getJSONArray( "doc_types" );
					all_types = new LinkedList<DocumentType>();
					
					//Parse the types
					for( int i = 0; i < arr.length(); i++ )
					{
						DocumentType type = DocumentType.parse( arr.getJSONObject( i ) );
						// Types that fail to parse are skipped rather than failing the whole list.
						if( type != null )
						{
							all_types.add( type );
						}
					}
					
					//Make sure we got something
					if( all_types.isEmpty() )
					{
						// Failure only when no type parsed at all, whether the array was empty or
						// every entry failed.
						onFail( R.string.error_no_doc_types );
						return;
					}
					
					//Order the types and display them
					Collections.sort( all_types );
					dismissProgressBar();
					populateList( all_types );
				}
				catch( JSONException e )
				{
					e.printStackTrace();
					onFail( R.string.error_no_data );
				}
			}
			
		}, "doc_types" );
	}
	
	private void populateList( List<DocumentType> types )
	{
		//Show the document types layout
		setContentView( R.layout.fragment_list_general );
		View view = getView();
		if( view == null )
		{
			return;
		}
		
		//Update the title
		TextView title = (TextView) view.findViewById( R.id.title );
		title.setText( R.string.title_doc_types );
		
		//Construct an adapter for the document types
		HeadingsListAdapter adapter = new HeadingsListAdapter();
		for( DocumentType type : types )
		{
			adapter.addItem( type.getId(), type.getName() );
		}
		
		//Digest it
		ListView list = (ListView) view.findViewById( R.id.list );
		list.setAdapter( adapter );
		list.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View v, int position, long id )
			{
				// The item id is the type id given to addItem.
				onMenuItemClick( (int) id );
			}
		} );
	}
	
	private void onMenuItemClick( int dtypeid )
	{
		//Prepare the sub fragment
		DocumentListFragment fragment = new DocumentListFragment();
		fragment.setDocumentType( dtypeid );
		
		//Launch it
		launchFragment( fragment );
	}
	
	/**
	 * Posted so it runs on the UI thread. It does nothing when the view no longer exists.
	 */
	private void onFail( final int errorId )
	{
		View view = getView();
		if( view != null )
		{
			view.post( new Runnable()
			{
				@Override
				public void run()
				{
					dismissProgressBar();
					displayMessage( errorId );
					goHome();
				}
			} );
		}
	}
}
