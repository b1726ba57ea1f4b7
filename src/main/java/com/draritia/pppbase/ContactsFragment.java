/*
 * Lists the contacts of the selected protocol set. A tap opens a detail activity, and a long-press
 * menu offers map, dial, email and URL actions built from that contact. The set arrives through
 * setMetaManager, which swaps the adapter on the main thread. Header style, title, readiness and
 * the redirect to settings in onStart all follow whether metaManager is null. Dialing is gated on
 * the CALL_PHONE permission. On API 35+ the list padding widens to clear the system bars.
 */
package com.draritia.pppbase;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.ListFragment;

import com.draritia.pppbase.models.Contact;

import java.util.List;

public class ContactsFragment extends ListFragment implements Controller {

	/**
	 * The selected protocol set. Null means none: the title then reads NO PROTOCOL, isReady
	 * returns false, and onStart opens the settings tab.
	 */
	public SetMetaManager metaManager;

	/**
	 * Row selected again in onResume. It is reset to 0 in onCreate and updated to the last
	 * long-pressed row that passed the range check.
	 */
	private int          selectedIndex;
	/**
	 * Holds the text passed to setTabTag.
	 */
	private String       searchQuery;
	/**
	 * Overwritten by every callNumber call, so only the latest requested number is dialed when the
	 * grant arrives.
	 */
	private Intent       pendingCallIntent;

	private final int defaultState = 0;
	
	/**
	 * The intent is kept in pendingCallIntent, so when permission is missing it can be sent later
	 * from onRequestPermissionsResult, which handles request code 0.
	 */
	private void callNumber( String number ) {
		// The number is inserted as is, so 555-0100 becomes tel:555-0100.
		String uri = String.format( "tel:%s", number );
		pendingCallIntent =
		    new Intent( Intent.ACTION_CALL, Uri.parse( uri ) );
		// Permission is checked against the tab activity rather than this fragment's own context.
		if ( ContextCompat.checkSelfPermission(DataManager.requireTabActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED ) {
			requestPermissions( new String[] { Manifest.permission.CALL_PHONE }, 0 );
			return;
		}
		try {
			this.startActivity( pendingCallIntent );
		}
		catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText( this.getContext(), "No Application Available to Make a Call", Toast.LENGTH_LONG ).show();
		}
		catch ( Exception ex ) {
			Util.logException( ex );
		}
	}

	private void openUrl(String url) {
		Intent browser = new Intent( Intent.ACTION_VIEW );
		browser.setData( Uri.parse( url ) );
		try {
			this.startActivity( browser );
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText( this.getContext(), "No Application Available to Open URL", Toast.LENGTH_LONG ).show();
		}
	}
	
	private void showMap( Contact contact ) {
		// Builds the street, a line break, then city, state, zip and country. For example, 1 Main
		// St, Springfield, IL, 62701, US gives 1 Main St, a line break, then Springfield, IL 62701
		// US. A null part is formatted as the text null.
		String addr = String.format(
                "%1$s\n%2$s, %3$s %4$s %5$s",
                contact.getStreet(),
                contact.getCity(),
                contact.getState(),
                contact.getZip(),
                contact.getCountry() );
        // The encoded address becomes the query of a geo:0,0 URI, so a map app searches for the
        // address rather than using the coordinates.
        String uri = String.format( "geo:0,0?q=%s", Uri.encode( addr ) );
        Intent geo = new Intent( android.content.Intent.ACTION_VIEW, Uri.parse( uri ) );
		
		try {
		    this.startActivity( geo );
		}
		catch ( android.content.ActivityNotFoundException ex ) {
			Toast.makeText( this.getContext(), "No Application Available to View Map", Toast.LENGTH_LONG ).show();
		}
	}

    /**
     * Sets styles to match Active/Inactive protocol state
     */

    private void applyHeaderStyle() {
        // Skipped when getView() is null or no set is selected.
        if ( this.getView()== null || this.metaManager == null ) {
            return;
        }

        TextView headerView = this.getView().findViewById( R.id.sectionTitle );

        // Historic
        if (! this.metaManager.getSetMeta().isAvailable() && ! this.metaManager.getChanged()) {
            headerView.setBackgroundResource( 0 );
            this.getListView().setBackgroundResource( R.color.protocol_section_background1 );
            this.getListView().setDivider(new ColorDrawable( Util.getColorResource( R.color.protocol_section_divider1 ) ) );
        }
        // Active
        else {
            headerView.setBackgroundResource( R.color.protocol_list_item_active );
            this.getListView().setBackgroundResource( R.color.protocol_section_background2 );
            this.getListView().setDivider(new ColorDrawable( Util.getColorResource( R.color.protocol_section_divider2 ) ) );
        }
        this.getListView().setDividerHeight(1);

        // Optional color resources are looked up by name. getIdentifier returns 0 when one is
        // absent, and the override is then skipped. When present, they replace the header
        // background chosen above.
        int headerBgId = Util.getAppResources().getIdentifier("header_background", "color", Util.getAppContext().getPackageName());
        if (headerBgId != 0) headerView.setBackgroundColor(Util.getColorResource(headerBgId));
        int headerTextId = Util.getAppResources().getIdentifier("header_text", "color", Util.getAppContext().getPackageName());
        if (headerTextId != 0) headerView.setTextColor(Util.getColorResource(headerTextId));


    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.contacts_fragment, container, false);
        // VANILLA_ICE_CREAM is API 35, the same threshold AddProtocolActivity uses.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
                Insets baseSystemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                android.widget.ListView list = view.findViewById(android.R.id.list);
                if (list != null) {
                    // Saving the list's own padding once keeps repeated inset passes from
                    // stacking.
                    if (list.getTag(R.id.inset_padding_orig) == null) {
                        list.setTag(R.id.inset_padding_orig, new int[]{
                                list.getPaddingLeft(),
                                list.getPaddingTop(),
                                list.getPaddingRight(),
                                list.getPaddingBottom()
                        });
                    }
                    int[] orig = (int[]) list.getTag(R.id.inset_padding_orig);
                    // Each side takes the larger of its saved padding and the bar inset, and the
                    // top stays unchanged. Saved left 16 with inset 0 keeps 16; saved bottom 8
                    // with a 48 navigation bar becomes 48.
                    list.setPadding(Math.max(orig[0], baseSystemBarInsets.left), orig[1], Math.max(orig[2], baseSystemBarInsets.right), Math.max(orig[3], baseSystemBarInsets.bottom));
                    list.setClipToPadding(false);
                }
                // The insets are returned unconsumed, so child views still receive them.
                return windowInsets;
            });
        }
        return view;
    }

	@Override
    public void onRequestPermissionsResult( int reqCode, String[] perm, int[] res ) {
		// Code 0 is the call-permission request from callNumber; an empty result array is treated
		// like a denial.
		if ( reqCode == 0 ) {
			if ( res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED ) {
    			try {
    			    this.startActivity( pendingCallIntent );
    			}
                catch ( android.content.ActivityNotFoundException ex ) {
                    Toast.makeText( this.getContext(), "No Application Available to Make a Call", Toast.LENGTH_LONG ).show();
    			}
                catch ( Exception ex ) {
                    Util.logException( ex );
    			}
			}
			else {
				Toast.makeText(
				    DataManager.requireTabActivity(),
				    R.string.contacts_permission_denied,
				    Toast.LENGTH_LONG ).show();
			}
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Header style and title depend on metaManager, so both are refreshed on each resume
        // before the saved row is selected again.
        this.applyHeaderStyle();
		this.updateTitle();
		this.setSelection( this.selectedIndex );
	}
	
	@Override
    public void onStart() {
		super.onStart();
		// The context menu and item listener are set up again on every start.
		ListView lv = this.getListView();
		this.registerForContextMenu( lv );
		lv.setTextFilterEnabled( false );
		lv.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                           @Override
                           public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                               List<Contact> contacts = metaManager.getContacts();
                               assert contacts != null;
                               Contact contact = contacts.get( position );
                               // A stripped contact queues an install message instead of opening
                               // the detail screen.
                               if ( contact.isStripped() ) {
                                   Util.queueMessageWithResId(
                                           R.string.installNewContentTitle,
                                           R.string.installNewContentBody,
                                           null, false,false,false,false);
                               }
                               else {
                                   // Unrestricted contacts open directly, and short-circuiting
                                   // means they never see the prompt. Restricted ones open only
                                   // when promptPassword returns true.
                                   if (! contact.getRestricted() || Util.promptPassword( R.string.private_prompt_password ) ) {
                                       Intent intent = new Intent( ContactsFragment.this.getContext(), ContactDetailActivity.class );
                                       intent.putExtra( ContactDetailActivity.EXTRA_CONTACT, contact );
                                       ContactsFragment.this.startActivity( intent );
                                   }
                               }
                           }
		                   }
		                );
		// With no set selected, the settings tab is shown.
		if ( this.metaManager == null ) {
			Util.showSettingsTab();
		}
	}

	/*
        refreshes the list contents without resetting its scroll position
     */

	public void refreshList() {
		final ContactsListAdapter adapter = (ContactsListAdapter) this.getListAdapter();
		// Does nothing when no adapter is set; the notify is posted to the main thread.
		if ( adapter != null ) {
			DataManager.requireTabActivity().runOnUiThread( () -> adapter.notifyDataSetChanged() );
		}
	}

	/*
		sets the selected protocol set and rebuilds the contacts list adapter
	*/

	public void setMetaManager( SetMetaManager setMetaManager ) {
		// null clears the selection and the list, so no old contact can be tapped or long-pressed.
		// Otherwise the adapter is rebuilt. Both happen on the UI thread.
		this.metaManager = setMetaManager;
		if ( this.metaManager == null ) {
			DataManager.requireTabActivity().runOnUiThread( () -> this.setListAdapter( null ) );
			return;
		}
		DataManager.requireTabActivity().runOnUiThread( () -> {
            // Built with the application context. onAttach instead uses the context it receives.
            this.setListAdapter(new ContactsListAdapter(Util.getAppContext(), R.layout.list_item, this.metaManager.getContacts()));
            // The header style is applied in the same main-thread task, after the new adapter is
            // in place.
            this.applyHeaderStyle();
        } );
	}

	@Override
    public void setTabTag( String message ) {
		this.searchQuery = message;
	}
	
	@Override
    public void reset() {
	}
	
	@Override
    public void onAttach( Context value ) {
		super.onAttach( value );
		// Builds the adapter only when a set was assigned before attaching; otherwise
		// setMetaManager builds it later.
		if ( this.metaManager != null ) {
			this.setListAdapter(new ContactsListAdapter(value, R.layout.list_item, metaManager.getContacts()));
		}
	}
	
	@Override
    public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Each new fragment instance starts at the first row.
		this.selectedIndex = 0;
	}
	
	@Override
    public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, view, menuInfo );
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        assert info != null;
        // The menu is built from the contact at the long-pressed row. Every phone entry shares
        // R.id.dial_number and differs only in its title, so onContextItemSelected matches numbers
        // by title. The email and URL items carry the value itself as their title.
        List<Contact> contacts = this.metaManager.getContacts();
        assert contacts != null;
        Contact contact = contacts.get( info.position );
		// A non-null street adds the map item even when empty, unlike the email and URL checks.
		if ( contact.getStreet() != null )
			menu.add( 0, R.id.map_address, 0, R.string.show_on_map );
		for ( Contact.ContactNumber number : contact.getNumber() ) {
			menu.add( 0, R.id.dial_number, 0, Util.getFormattedString( R.string.number_label, number.getNumber(), number.getLabel() ) );
		}
		if ( contact.getEmail() != null && ! contact.getEmail().isEmpty() )
			menu.add( 0, R.id.send_email, 0, contact.getEmail() );
		if ( contact.getUrl() != null && ! contact.getUrl().isEmpty() )
			menu.add( 0, R.id.open_url, 0, contact.getUrl() );
	}

	@Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info =
		    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		assert info != null;
        List<Contact> contacts = this.metaManager.getContacts();
        assert contacts != null;
        // An out-of-range row is logged and reported as handled, so no action runs.
        if ( info.position >= contacts.size() ) {
		    Util.logError( "Position " + info.position + " is out of the range of the contacts list (size " + contacts.size() + ".)" );
		    return true;
		}
		// Stored before acting so onResume selects this row again.
		this.selectedIndex = info.position;
		Contact contact = contacts.get( this.selectedIndex );
		if ( item.getItemId() == R.id.map_address ) {
			this.showMap( contact );
			return true;
		}
		if ( item.getItemId() == R.id.dial_number ) {
            String title = item.getTitle().toString();
			// A number matches when the title contains both its number and its label. The first
			// match in list order is called, and false is returned if none matches.
			for ( Contact.ContactNumber number : contact.getNumber() ) {
			    if ( title.contains( number.getNumber() ) && title.contains( number.getLabel() ) ) {
		            this.callNumber( number.getNumber() );
		            return true;
		        }
			}
			return false;
		}
		if ( item.getItemId() == R.id.send_email ) {
            // The address is read back from the item title.
            Util.sendEmail( item.getTitle().toString(), null, null, false, null );
			return true;
		}
		if ( item.getItemId() == R.id.open_url ) {
		    this.openUrl( item.getTitle().toString() );
			return true;
		}
		return super.onContextItemSelected( item );
	}

    public void updateTitle() {
        if ( this.getView() == null ) {
            return;
        }
        // Literal strings, not resources: Contacts with a set, NO PROTOCOL without one.
        String title = this.metaManager != null ? "Contacts" : "NO PROTOCOL";
        TextView sectionTitle = this.getView().findViewById( R.id.sectionTitle );
        sectionTitle.setText( title );
    }
	
	@Override
    public boolean isReady() {
		// Shows a toast and returns false when no set is selected; otherwise returns true.
		if ( this.metaManager == null ) {
			Toast.makeText( Util.getAppContext(), "No protocol selected.", Toast.LENGTH_LONG ).show();
			return false;
		}
		return true;
	}
}
