package ca.solvaren.mobile.fragments.documents;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import ca.solvaren.mobile.R;
import ca.solvaren.mobile.fragments.BaseFragment;
import ca.solvaren.mobile.lib.Client;
import ca.solvaren.mobile.local.Cache;
import ca.solvaren.mobile.local.FileHelper;
import ca.solvaren.mobile.local.obj.Document;
import ca.solvaren.mobile.net.NetworkHelper;
import ca.solvaren.mobile.services.SyncService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one document by id. HTML opens inline in a WebView; any other extension is treated as a
 * PDF, shown with a first-page preview and an open button for an outside viewer.
 */
public class ViewDocumentFragment extends BaseFragment implements View.OnClickListener
{
	private int docId;
	private Document document;
	private Bitmap renderedPreview;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Clears any preview kept from a previous display.
		this.renderedPreview = null;
	}
	
	public void setDocumentId( int docId )
	{
		this.docId = docId;
	}
	
	@Override
	protected void refresh()
	{
		//Make sure we have authorisation
		if( !Client.has_permission( getActivity(), Client.PERMISSION.VIEW_DOCUMENTS ) )
		{
			displayMessage( R.string.error_no_auth );
			goHome();
		}
		else if( docId == 0 )
		{
			// An id of zero means setDocumentId was never called.
			onFail( R.string.error_missing_doc_id );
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
		
		//Fetch the cached documents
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
				
				//Fetch the information about this document
				try
				{
					//Get the document array
					JSONArray arr = out.getJSONArray( "docs" );
					
					//Get the necessary document
					int i;
					for( i = 0; i < arr.length(); i++ )
					{
						//Parse the document
						Document document = Document.parse( arr.getJSONObject( i ) );
						// The local document shadows the field, so the match is stored through
						// ViewDocumentFragment.this.
						if( document != null && document.getId() == docId )
						{
							ViewDocumentFragment.this.document = document;
							break;
						}
					}
					
					//Ensure we had that document
					if( ViewDocumentFragment.this.document == null )
					{
						onFail( R.string.error_unknown_doc );
						return;
					}
					
					//Display the document
					dismissProgressBar();
					updateUI();
				}
				catch( JSONException e )
				{
					e.printStackTrace();
					onFail( R.string.error_no_data );
				}
			}
			
		}, "docs" );
	}
	
	private void updateUI()
	{
		// The layout is set before the progress bar is shown again, since the file may still need
		// downloading.
		setContentView( R.layout.fragment_view_document );
		final View v = getView();
		if( v == null )
		{
			return;
		}
		
		//We will now fetch the document
		showProgressBar();
		
		//Show the name of the document
		TextView title = (TextView) v.findViewById( R.id.title );
		title.setText( this.document.getName() );
		
		//Download the document file if it isn't on disk yet
		if( !document.isFileOnDisk( getActivity() ) )
		{
			NetworkHelper.getInstance( getActivity() ).downloadDocumentFile( document,
				new NetworkHelper.NetworkResponseHandler<Boolean>()
			{
				@Override
				public void handleResponse( NetworkHelper.NETWORK_ERROR error, Boolean out )
				{
					//If we got a document back, view it
					if( out == true )
					{
						documentIsPresent( v );
					}
					else
					{
						onFail( R.string.error_doc_download );
					}
				}
			} );
		}
		else
		{
			//We already have the document on disk
			documentIsPresent( v );
		}
	}
	
	private void documentIsPresent( View v )
	{
		//Make sure we're still good
		if( isDetached() )
		{
			return;
		}
		
		//If this is an HTML document, show that
		if( this.document.getFileExtension().equals( "html" ) )
		{
			this.displayHTML( v );
		}
		else
		{
			this.renderPDFPreview( v );
		}
	}
	
	private void displayHTML( View v )
	{
		//Make the web view visible
		WebView webView = (WebView) v.findViewById( R.id.web_view );
		webView.setVisibility( View.VISIBLE );
		webView.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );
		
		//Setup the web view with local asset retrieval
		WebSettings settings = webView.getSettings();
		settings.setBlockNetworkLoads( false );
		settings.setBlockNetworkImage( false );
		settings.setLoadsImagesAutomatically( true );
		settings.setAllowFileAccess( true );
		
		//Load the document from the file system
		webView.loadUrl( "file://" + document.getFile( getActivity() ).getAbsolutePath() );
		
		//Consider the document viewed
		Cache.view_document( getActivity(), this.document );
		SyncService.queue_sync( getActivity() );
		
		//Finish the UI
		this.uiFinished();
	}
	
	private void renderPDFPreview( final View v )
	{
		//If the SDK is too low, skip the preview
		if( Build.VERSION.SDK_INT < 21 )
		{
			this.displayPDF( v );
			return;
		}
		
		//Render the first page of the PDF
		new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			@SuppressLint( "NewApi" )
			protected Bitmap doInBackground( Void... params )
			{
				try
				{
					//Prepare a bitmap
					Bitmap bitmap = null;
					
					//If the API is high enough...
					if( Build.VERSION.SDK_INT >= 21 )
					{
						//Prepare a PDF renderer; the page, renderer and file are closed on
						//every path, a failed render too
						try( ParcelFileDescriptor fd = ParcelFileDescriptor.open(
								document.getFile( getActivity() ),
								ParcelFileDescriptor.MODE_READ_ONLY
							);
							PdfRenderer renderer = new PdfRenderer( fd ) )
						{
							//Make sure we have a page to render
							if( renderer.getPageCount() > 0 )
							{
								//Render the first page
								try( PdfRenderer.Page page = renderer.openPage( 0 ) )
								{
									// The bitmap is the page's full size at ARGB_8888, which is 4
									// bytes per pixel. For example, a 612x792 page takes about 1.9 MB.
									bitmap = Bitmap.createBitmap(
										page.getWidth(), page.getHeight(),
										Bitmap.Config.ARGB_8888
									);
									page.render( bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY );
								}
							}
						}
					}
					
					//Return the bitmap
					return bitmap;
				}
				catch( Exception e )
				{
					// Any failure gives a null preview, so displayPDF still shows the open button.
					Cache.report_error( getActivity(), "Failed to render PDF preview", e );
					return null;
				}
			}
			
			@Override
			protected void onPostExecute( Bitmap bitmap )
			{
				//The screen may have been left while the page rendered
				if( getView() == null )
				{
					return;
				}
				
				// Stored in a field so displayPDF can read it, and so it is cleared again on the
				// next onCreate.
				renderedPreview = bitmap;
				displayPDF( v );
			}
			
		}.execute();
	}
	
	private void displayPDF( View v )
	{
		//If we have a preview, go with that
		if( this.renderedPreview != null )
		{
			//Get the view's preview overlay views
			ImageView preview = (ImageView) v.findViewById( R.id.preview );
			View overlay = v.findViewById( R.id.overlay );
			
			//Put the preview image
			preview.setImageBitmap( this.renderedPreview );
			
			//Make them visible
			preview.setVisibility( View.VISIBLE );
			overlay.setVisibility( View.VISIBLE );
		}
		
		//Make the button visible
		TextView button = (TextView) v.findViewById( R.id.open_button );
		button.setVisibility( View.VISIBLE );
		button.setOnClickListener( this );
		
		//Finish the UI
		this.uiFinished();
	}
	
	private void uiFinished()
	{
		//Finally, dismiss the loading UI
		dismissProgressBar();
	}
	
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
	
	@Override
	public void onClick( View v )
	{
		//See where we need to go
		switch( v.getId() )
		{
			case R.id.open_button:
				//Prepare the URI for the file
				Uri uri = FileHelper.get_file_provider_uri( this.getActivity(),
					document.getFile( this.getActivity() ) );
				
				//Prepare an intent to open the PDF
				Intent intent = new Intent( Intent.ACTION_VIEW );
				intent.setDataAndType( uri, "application/pdf" );
				
				//Keep the viewer out of the history and grant read permissions
				intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
				intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
				startActivity( intent );
				
				//Consider the document viewed
				Cache.view_document( getActivity(), this.document );
				SyncService.queue_sync( getActivity() );
				break;
		}
	}
}
