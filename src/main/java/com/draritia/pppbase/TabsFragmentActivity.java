/*
 * Hosts a four-tab interface in which every tab's fragments share the tab content container and
 * are shown or hidden rather than replaced. Each tab keeps a manual list of its fragments, root
 * first, which pushToBackStack and a back stack listener keep aligned with the FragmentManager's
 * single back stack. On a tab switch the FragmentManager stack is emptied and the new tab's list
 * is replayed, so back navigation stays within the selected tab. The activity also follows the
 * system auto-rotate setting, adapts the tab bar to edge-to-edge drawing on newer platform levels,
 * and refreshes login state and the download index when the index is stale.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("Registered")
public class TabsFragmentActivity extends FragmentActivity implements TabHost.OnTabChangeListener {
	/**
	 * Per-tab record; fragment is the tab's currently visible fragment, the top of its manual back
	 * stack.
	 */
	private class TabInfo {
	    private String tag;
	    private Class clazz;
	    private Bundle args;
	    private Fragment fragment;
	    
	    TabInfo(String tag, Class clazz, Bundle args) {
	        this.tag = tag;
	        this.clazz = clazz;
	        this.args = args;
	    }  	
	}
	
	/**
	 * Gives each TabSpec a zero-size placeholder view, since the real tab content comes from
	 * fragments added to the tab content container.
	 */
	class BlankTabContentFactory implements TabHost.TabContentFactory {
		private final Context context;
		
		BlankTabContentFactory(Context context) {
			this.context = context;
		}
		
		@Override
		public View createTabContent(String tag) {	        
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	
	}
	
	public FragmentTabHost tabHost;
	/**
	 * Tag to TabInfo for the four tabs.
	 */
	private HashMap tabInfos = new HashMap();
    /**
     * Tab whose fragment is visible; null until the first onTabChanged call.
     */
    private TabInfo currentTab = null;
    /**
     * Tag to an ArrayList of that tab's fragments; index 0 is the root and the last element is on
     * top.
     */
    private HashMap backStacks = new HashMap();
    /**
     * Set while onTabChanged empties the FragmentManager back stack, so the listener does not
     * shorten the manual lists that must survive for replay.
     */
    private boolean suppressBackStackEvents;
    /**
     * Kept so onDestroy can unregister the observer registered in onCreate.
     */
    private ContentObserver rotationObserver;
    
    
    /**
     * Does nothing unless the download index is stale. For a logged-in user, account info is
     * fetched and the auth token is copied into encrypted preferences. Otherwise a token found in
     * encrypted preferences is restored and used, and without one the account state is cleared.
     * Each path ends in an index refresh run on the UI thread.
     */
    private void checkLoginState() {
    	final TabsFragmentActivity activity = this;

    	TabInfo settingsTab = (TabInfo) tabInfos.get("Settings");
        final SetManager setManagerForTask = DataManager.getActiveSet();
        
        if (!DownloadManager.getSharedInstance().isIndexStale()) {
        	return;
        }

        // After account info is fetched: when that succeeded and a set is active, the set's
        // download is logged first and the index refreshes afterwards; otherwise the index
        // refreshes at once.
        final Callbacks.StatusCallback refreshIndexAndReportCompletionCallback = (succeeded, returnedtask) -> {
			if (succeeded && setManagerForTask != null) {
				UserAccount.postDownloadSetLog(setManagerForTask, false,(success, messageTask) -> {
					activity.runOnUiThread(() -> DownloadManager.getSharedInstance().refreshIndex(null, false, null, activity));
					// The callback is a Kotlin function, so it returns Unit.
					return kotlin.Unit.INSTANCE;
				});
			}
			else {
				activity.runOnUiThread(() -> DownloadManager.getSharedInstance().refreshIndex(null, false, null, activity));
			}
		};

    	// Used when no token is available: clears account state before refreshing.
    	final Callbacks.DoneCallback refreshIndexCompletionCallback = () -> {
			UserAccount.sharedAccount().clearState();

			activity.runOnUiThread(() -> DownloadManager.getSharedInstance().refreshIndex(null, false, null, activity));
		};

    	if (UserAccount.isUserLoggedIn()) {
    		UserAccount.getMyInfoFromServer(refreshIndexAndReportCompletionCallback);
            String authToken = UserAccount.authTokenFromKeychain();

            EncryptedPrefsHelper.Companion.storeBytes(authToken);

            return;
        } else {
        	// user isn't logged in, but check if token is present
            EncryptedPrefsHelper.Companion.retrieveBytes().addOnSuccessListener(tokenStr -> {
                // An empty or missing token is treated like no token.
                if (tokenStr != null && tokenStr.length > 0) {
                    String str = new String(tokenStr);

                    UserAccount.saveAuthTokenToKeychain(str);
					UserAccount.getMyInfoFromServer(refreshIndexAndReportCompletionCallback);
					Util.queueMessageWithResId(R.string.pw_was_missing, R.string.alert, null, false, false, false, false);
				}
				else {
					Callbacks.reportCompletion(refreshIndexCompletionCallback);
				}
            }).addOnFailureListener(fail -> {
            	// A failed read from encrypted preferences also falls back to clearing state.
            	Callbacks.reportCompletion(refreshIndexCompletionCallback);
            });
        }

    }
	
	/**
	 * Registers one tab. An existing fragment with the tag, such as one the FragmentManager
	 * restored after rotation, is reused and its visibility corrected; otherwise a new one is
	 * created and added, hidden unless it is the selected tab. The transaction is executed at
	 * once, so the fragment is in the FragmentManager before setTabTag is called.
	 */
	private static void setupTab(final TabsFragmentActivity activity, TabHost tabHost, final TabHost.TabSpec tabSpec, final TabInfo tabInfo, boolean isSelectedTab) {
		tabSpec.setContent(activity.new BlankTabContentFactory(activity));        
        String tag = tabSpec.getTag();
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
        	if (tabInfo.fragment == null) {
	        	tabInfo.fragment = Fragment.instantiate(activity, tabInfo.clazz.getName(), tabInfo.args);
	        	transaction.add(android.R.id.tabcontent, tabInfo.fragment, tabInfo.tag);
	        	if (!isSelectedTab) {
		        	transaction.hide(tabInfo.fragment);
	        	}
        	}
        	// The following two cases can trigger when we re-obtain Fragment objects after rotation.
        	else if (isSelectedTab == false && tabInfo.fragment.isHidden() == false) {
        		transaction.hide(tabInfo.fragment);
        	}
        	else if (isSelectedTab == true && tabInfo.fragment.isHidden() == true) {
        		transaction.show(tabInfo.fragment);
        	}
	        transaction.commit();
	        activity.getSupportFragmentManager().executePendingTransactions();
	        ((Controller) tabInfo.fragment).setTabTag(tabInfo.tag);		        
        // Replaces any earlier list for this tag, leaving the root as its only entry.
        activity.backStacks.put(tag, new ArrayList());
        ((ArrayList) activity.backStacks.get(tag)).add(tabInfo.fragment);
        
        tabHost.addTab(tabSpec);
	}
	    
    private void setupTabs(Bundle savedInstanceState) {	  
        // setup must run before any addTab; it binds the host to this FragmentManager and the tab
        // content container.
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // The saved state, or an empty Bundle, becomes the arguments of every tab's root fragment.
        Bundle b = savedInstanceState != null ? savedInstanceState : new Bundle();
       
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
        	actionBar.setTitle(R.string.Protocols);
        }

    	TabInfo protocolsTab = new TabInfo("Protocols", ChapterFragment.class, b);
    	setupTab(this, tabHost, tabHost.newTabSpec("Protocols").setIndicator("", getResources().getDrawable(R.drawable.tab_icon_chapters)), protocolsTab, true);
    	tabInfos.put(protocolsTab.tag, protocolsTab);
        // Touching the already selected tab pops its back stack
    	tabHost.getTabWidget().getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
        		FragmentManager fm = getSupportFragmentManager();
    			if (currentTab == protocolsTab && fm.getBackStackEntryCount() > 0) {
    				// With POP_BACK_STACK_INCLUSIVE the first entry and
    				// everything above it are popped, leaving the tab's root fragment.
    				fm.popBackStack(
                        fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE
                    );
    			}
    			
    			// Returning false leaves the touch to the tab widget, so normal tab selection
    			// still happens.
    			return false;
    		}
    	});

    	TabInfo favoritesTab = new TabInfo("Favorites", FavoritesFragment.class, b);
    	setupTab(this, tabHost, tabHost.newTabSpec("Favorites").setIndicator("", getResources().getDrawable(R.drawable.tab_icon_search)), favoritesTab, false);    
    	tabInfos.put(favoritesTab.tag, favoritesTab);     	    
    	// Same pop-to-root behaviour for the second tab; the other two tabs have no such listener.
    	tabHost.getTabWidget().getChildAt(1).setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
        		FragmentManager fm = getSupportFragmentManager();
    			if (currentTab == favoritesTab && fm.getBackStackEntryCount() > 0) {
    				fm.popBackStack(
                            fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE
                    );
    			}
    			
    			return false;
    		}
    	});
    	

    	TabInfo contactsTab = new TabInfo("Contacts", ContactsFragment.class, b);
    	setupTab(this, tabHost, tabHost.newTabSpec("Contacts").setIndicator("", getResources().getDrawable(R.drawable.tab_icon_contacts)), contactsTab, false);
    	tabInfos.put(contactsTab.tag, contactsTab);     	    	    	

    	TabInfo manageTab = new TabInfo("Settings", ProtocolListFragment.class, b);
    	setupTab(this, tabHost, tabHost.newTabSpec("Settings").setIndicator("", getResources().getDrawable(R.drawable.tab_icon_settings)), manageTab, false);
    	tabInfos.put(manageTab.tag, manageTab); 
           	
    	// Registered only after all tabs are added, so adding them never reached onTabChanged; the
    	// call below applies the first selection and sets currentTab from null.
    	tabHost.setOnTabChangedListener(this);
    	
    	onTabChanged("Protocols");	 
    	
    	// Receives the four root fragments; the casts rely on the classes given to each TabInfo.
    	DataManager.setup(
    		this, 
    		(ChapterFragment) protocolsTab.fragment,
    		(FavoritesFragment) favoritesTab.fragment,
    		(ContactsFragment) contactsTab.fragment,
    		(ProtocolListFragment) manageTab.fragment
    	);
    	
        Util.resumeQueuedMessages(this);
    	Util.registerStorageReceiver();
    }

	/**
	 * Removes from the end until size + 1 elements remain; a list of 4 with size 0 ends with only
	 * its first element, and a shorter list is left as is.
	 */
	private static void trimList(ArrayList list, int size) {
		while (list.size() -1  > size) {
			list.remove(list.size() -1);
		}
	}

    /**
     * Cuts only the manual list back to its root; the FragmentManager is not touched.
     */
    public void clearBackStack(String tag) {
    	trimList((ArrayList) backStacks.get(tag), 0);
    }
    
    /**
     * Hides the current tab's visible fragment and adds fragment on top as a back stack entry,
     * tagged with the tab tag plus the list size, e.g. Favorites1 for a list of one. The fragment
     * is appended to the manual list before the commit runs, so the back stack listener finds it
     * last and makes it the current fragment.
     */
    public void pushToBackStack(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fmt = fm.beginTransaction();
        fmt.hide(currentTab.fragment);
        fmt.add(android.R.id.tabcontent, fragment, tag + ((ArrayList) backStacks.get(tag)).size());
        fmt.show(fragment);
        // Recorded so the back button undoes both the hide and the add.
        fmt.addToBackStack(null);
        ((ArrayList) backStacks.get(tag)).add(fragment);
        fmt.commit();
        getSupportFragmentManager().executePendingTransactions();
    }
    
    public void selectTab(String tag) {
    	// Goes through the tab host, which calls onTabChanged through the listener when the
    	// selected tab actually changes.
    	tabHost.setCurrentTabByTag(tag);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Follow the system auto-rotate setting, also when it changes later
    	int doesSystemAllowOrientationChange = Settings.System.getInt(getContentResolver(),
    			Settings.System.ACCELEROMETER_ROTATION,0);
		// A value of 1 means auto-rotate is on; 0 is used when the setting is missing.
		if (doesSystemAllowOrientationChange == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}

		// Re-applies the same rule whenever the auto-rotate setting changes.
		getContentResolver().registerContentObserver(Settings.System.getUriFor(
				Settings.System.ACCELEROMETER_ROTATION), true,
				rotationObserver = new ContentObserver(new Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						int isSystemOrientationInUse = Settings.System.getInt(getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION, 0);
						if (isSystemOrientationInUse == 1) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						}
					}
				});

        super.onCreate(savedInstanceState);

		int apiLevel = Build.VERSION.SDK_INT;
		// On this platform level and above, the window draws behind transparent system bars with
		// dark status bar icons; the insets listener below adds the matching top padding.
		if (apiLevel >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
			getWindow().setNavigationBarColor(Color.TRANSPARENT);

			WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
		}

        if (!isTaskRoot()) {
            // Android launched another instance of the root activity into an existing task
            // so just quietly finish and go away, dropping the user back into the activity
            // at the top of the stack (ie: the last state of the application).

            finish();
            return;
        }

        setContentView(R.layout.fragment_tabs_main);
        setupTabs(savedInstanceState);

        if (apiLevel >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			View tabWidget = tabHost.getTabWidget();

			if (tabWidget != null) {
				// Sets the tab widget's top padding to the system bars' top inset, e.g. 24 pixels,
				// and keeps its other padding; the insets are passed on unconsumed.
				ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, windowInsets) -> {
					androidx.core.graphics.Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

					tabWidget.setPadding(tabWidget.getPaddingLeft(), insets.top, tabWidget.getPaddingRight(), tabWidget.getPaddingBottom());

					return windowInsets;
				});
			}
		}

        // Keep the manual per-tab back stacks in sync with the fragment manager
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            // Receives a fragment from a committed back stack change. A pop that removes a
            // fragment drops the top of the current tab's list and makes the new top current; a
            // list holding only its root is logged instead. A forward change updates the current
            // fragment only when that fragment is already last in the list.
            @Override
            public void onBackStackChangeCommitted(Fragment fragment, boolean pop) {
            	// onTabChanged's bulk pop must leave the manual lists whole.
            	if (suppressBackStackEvents) {
            		return;
            	}

            	ArrayList backStack = (ArrayList) backStacks.get(currentTab.tag);
         		
                if (backStack == null) {
                	Util.reportFatalError("backStack is null for tag " + currentTab.tag);
                	return;
                }

                if (pop && fragment.isRemoving()) {
                	if (backStack.size() > 1) {
                		Util.logDebug("Popped fragment " + ((Fragment) backStack.remove(backStack.size() - 1)).getTag()
                				+ " from manual backstack, new size: " + backStack.size());
                		currentTab.fragment = (Fragment) backStack.get(backStack.size() - 1);
                		Util.logDebug("Current fragment set to " + currentTab.fragment.getTag());
                		return;
                	}
                	Util.logError("Error: backStack size was " + backStack.size() + " for pop operation on tag "
                			+ currentTab.tag);
                	return;
                }

                // Other fragments in the same change, such as the one being hidden, fail this
                // check and are ignored.
                if (!pop && !backStack.isEmpty() && backStack.get(backStack.size() - 1) == fragment) {
                	currentTab.fragment = fragment;
                	Util.logDebug("Forward navigation: current fragment set to " + fragment.getTag());
                }
            }

            @Override
            public void onBackStackChanged() {
            }
		});
        
        
        if (savedInstanceState == null) {
        	Util.logDebug("savedInstanceState is null");
        	// A fresh start with target id 24 opens on Settings; otherwise Protocols stays
        	// selected.
        	if (Util.getTargetId() == 24) {
        		tabHost.setCurrentTabByTag("Settings");
        	}
        }
        else {
        	Util.logDebug("savedInstanceState: tab = " + savedInstanceState.getString("tab"));
        	// Restores the tab tag saved by onSaveInstanceState.
        	tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        checkLoginState();
    }
    
    @Override
	protected void onDestroy() {
		Util.logCallerTrace();
    	Util.unregisterStorageReceiver();
		// The observer is registered before the early finish in onCreate, so it exists here even
		// for an instance that finished at once.
		getContentResolver().unregisterContentObserver(rotationObserver);
		super.onDestroy();
	}


	@Override
    public void onPause() {    	
        super.onPause();
		Util.logCallerTrace();

		Util.resumeQueuedMessages(null);

        // Resets the fragment currently shown in each tab, which may be a pushed fragment rather
        // than the root.
        for (Object t : tabInfos.values()) {
        	((Controller) ((TabInfo) t).fragment).reset();
        }
        
        DataManager.shared().saveState();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		Util.logCallerTrace();
		Util.resumeQueuedMessages(this);

		// Rechecks login state and the index when the activity comes back from being stopped.
		checkLoginState();
	}

	@Override
    protected void onResume() {
        super.onResume();
		Util.logCallerTrace();

        DataManager manager = DataManager.shared();

        Util.resumeQueuedMessages(this);

        String currentVersion = manager.termsOfServiceVersion;
        
        // A missing accepted version counts as different, so the terms are shown until a version
        // is accepted.
        if (currentVersion != null && !currentVersion.equals(manager.acceptedTOSVersion)) {
        	Util.showTermsOfService(null, null);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle out) {
    	Util.logDebug("Saving tab with tag " + tabHost.getCurrentTabTag());
        // Save current tab selected
        out.putString("tab", tabHost.getCurrentTabTag());
        super.onSaveInstanceState(out);
    }

    @Override
	public void onTabChanged(String tag) {
        TabInfo newTab = (TabInfo) this.tabInfos.get(tag);        

		FragmentManager fm = getSupportFragmentManager();
		
		// Reselecting the current tab does nothing; this also ends the re-entrant call made by
		// selectTab below.
		if (currentTab != newTab)
        {
            int fragmentStackSize = fm.getBackStackEntryCount();

            // Pops every FragmentManager entry at once, removing the fragments pushed on the
            // outgoing tab while its manual list is kept, then points that tab back at its root.
            // On the first call there is no outgoing tab, so the new tab's root is used instead.
            if (fragmentStackSize > 0) {            	            	
                suppressBackStackEvents = true;   	
        		int bottomEntryId = fm.getBackStackEntryAt(0).getId();
                fm.popBackStackImmediate(bottomEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);                
                suppressBackStackEvents = false;
                    if (currentTab != null) {
                        currentTab.fragment = (Fragment) ((ArrayList) backStacks.get(currentTab.tag)).get(0);
                    } else {
                        newTab.fragment = (Fragment) ((ArrayList) backStacks.get(tag)).get(0);
                    }
            }

            FragmentTransaction fmt = fm.beginTransaction();
                                                
            if (currentTab != null && currentTab.fragment != null) {
                fmt.hide(currentTab.fragment);
            }
             
            // A tab whose fragment was never created is instantiated and added under its own tag.
            if (newTab.fragment == null) {
            	newTab.fragment = Fragment.instantiate(this, newTab.clazz.getName(), newTab.args);

            	fmt.add(android.R.id.tabcontent, newTab.fragment, newTab.tag);
                Util.logDebug("Added fragment " + newTab.fragment);
            } else {
            	fmt.show(newTab.fragment);
            }
            
            // If the new tab's fragment reports it is not ready, the host is switched back to the
            // current tab and this transaction is never committed.
            if (currentTab != null && !((Controller) newTab.fragment).isReady()) {
            	// Stay on the current tab while the new one is not ready
            	selectTab(currentTab.tag);
            	return;
            }

            // Set before the replay below, because pushToBackStack hides currentTab's fragment and
            // the listener updates currentTab.
            currentTab = newTab;
             
            fmt.commit();

            // An IllegalStateException here is logged and the tab switch continues.
            try {
                getSupportFragmentManager().executePendingTransactions();
            }
            catch (IllegalStateException x) {
                Util.logDebug("Ignoring exception for executing pending transaction: " + x.getMessage());
            }

            // Restore back stack for this tab
            ArrayList list = new ArrayList((ArrayList) backStacks.get(newTab.tag));
            // The copy keeps the saved order while the list itself is cut to its root; each later
            // fragment is then pushed again in order, so [root, A, B] on Favorites becomes A as
            // Favorites1, then B as Favorites2, with B current.
            clearBackStack(newTab.tag);

            for (int i = 1; i < list.size(); ++i) {
                Fragment f = (Fragment) list.get(i);
                pushToBackStack(f, newTab.tag);
            }

            if (newTab.fragment instanceof ProtocolListFragment) {
                // This block will only execute if the tab being selected is the Settings tab
                ProtocolListFragment plf = (ProtocolListFragment) newTab.fragment;
                plf.refreshButtons();
                plf.promptAddProtocolIfNoneActive();
            }
        }
    }
}
