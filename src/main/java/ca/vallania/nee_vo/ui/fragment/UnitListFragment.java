/*
 * Shows the user's registered units as a list, reloaded from the web service each time the
 * fragment resumes. onCreateView wires the add button, a help popup over a blurred background, the
 * list adapter and a custom action bar title, and onResume then schedules loadUnits half a second
 * later. loadUnits refills the units list that the adapter reads, may open one unit on its own,
 * and switches the help layout before notifying the adapter. openUnit searches that same list by
 * Id and starts a themed or plain unit screen, depending on whether the unit carries theme info.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.ui.activity.AccountActivity;
import ca.vallania.nee_vo.ui.activity.RegisterUnitActivity;
import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.adapter.UnitAdapter;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;

import io.alterac.blurkit.BlurLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liste d'unités chargées.
 *
 */
public class UnitListFragment extends NeeVoListFragment
{
	/**
	 * Backing list for the adapter: loadUnits clears and refills it in place and openUnit searches
	 * it, so it must remain the instance the adapter was built with.
	 */
	private List<JSONObject>   units = null;
	private UnitAdapter        unitAdapter;

    private BlurLayout        blurLayout;
    private PopupWindow       mHelpPopup;
    private Button            mHelpButton;
    private LinearLayout      mHelpLayout;
	
	private ImageButton       imgBtnAdd;
	/**
	 * True from view creation until the first load result; it gates the automatic opening of a
	 * single unit and the automatic add click on an empty list.
	 */
	private Boolean			  isFirstLoad;
	
	    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_unit_list, container, false);
		units = new ArrayList<JSONObject>();
		// Reset on each view creation, so the automatic open rules run again after the view is
		// rebuilt.
		isFirstLoad = true;
        
        imgBtnAdd = result.findViewById(R.id.imgbtn_add_unit);
        imgBtnAdd.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		if(isAdded())
        		{
	        		Intent intent = new Intent(getActivity(), RegisterUnitActivity.class);
	        		startActivity(intent);
        		}
        	}
        });
        
        blurLayout = result.findViewById(R.id.blurLayout);
        mHelpLayout = result.findViewById(R.id.unit_list_help_layout);
        mHelpButton = result.findViewById(R.id.unit_list_help_button);
        mHelpButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                View popupView;
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                popupView = inflater.inflate(R.layout.custom_popup_layout, null);

                // Full-screen popup; the blur behind it starts when the popup is shown and is
                // paused and hidden again by the close button.
                mHelpPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mHelpPopup.setAnimationStyle(R.style.popup_window_animation);
                
                Button closeButton = popupView.findViewById(R.id.popup_btn_close);
                closeButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                    	mHelpPopup.dismiss();
                    	blurLayout.pauseBlur();
                    	blurLayout.setVisibility(View.GONE);
                    }
                });

                mHelpPopup.showAtLocation(result, Gravity.CENTER, 0, 0);
                blurLayout.setVisibility(View.VISIBLE);
                blurLayout.startBlur();
            }
        });
        
        // initUnitListAdapter creates a fresh units list and hands that same instance to the
        // adapter, so units and the adapter stay linked.
        setListAdapter(initUnitListAdapter());
        setHasOptionsMenu(true); 
        
		
		// The custom title view is laid out to fill the whole action bar, and the home and up
		// buttons are turned off.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(//
				ActionBar.LayoutParams.MATCH_PARENT, //
				ActionBar.LayoutParams.MATCH_PARENT, //
				Gravity.START);

        View customNav = getActivity().getLayoutInflater().inflate(R.layout.action_bar_centered_title, null);
        TextView title = customNav.findViewById(R.id.actionbar_textview);
		
		ActionBar actionBar = getNeeVoActivity().getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setCustomView(customNav, lp);
        
        return result;
    }
	
	private UnitAdapter initUnitListAdapter()
    {
    	units = new ArrayList<JSONObject>();
    	unitAdapter = new UnitAdapter(this, units);
    	return unitAdapter;
    }

    public UnitAdapter getUnitListAdapter()
    {
    	return unitAdapter;
    }
    
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.menu_simple_account, menu);
    	super.updateMenuColors(menu);
    }
	
    /**
     * Lets the parent class see the item first, then reports every item as handled, including ids
     * other than the account action.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	super.onOptionsItemSelected(item);
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.action_open_account:
		       	Intent intent =  new Intent(getActivity(), AccountActivity.class);
		    	startActivity(intent);
				break;
		}
		return true;
    }
	
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	// No load is scheduled while the terms of use still have to be shown.
    	if(! getNeeVoActivity().getNeeVoApplication().mustShowTermOfUse())
    	{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The user may have left the screen within that half second.
					if(isAdded())
					{
						loadUnits();
					}
				}

			}, 500);
    	}
    }

    @Override
    public void onDestroyView()
    {
    	// The help popup is shown on the activity's window, so it is closed with the view.
    	if(mHelpPopup != null)
    	{
    		mHelpPopup.dismiss();
    	}
    	super.onDestroyView();
    }
    
    /**
     * Ouvre une unité.
     * @param unitId Id de l'unité qui doit être ouverte.
     */
	public void openUnit(String unitId)
	{
		// Linear search over the loaded units; the empty trailing entry added by loadUnits has no
		// Id, so getString throws, id stays null and that entry never matches.
		for(JSONObject unitInfo : units)
		{
			String id = null;
			JSONObject theme = null;
			try
			{
				// If Id exists but ThemeInfo does not, the exception comes after id is set, so
				// theme stays null and the unit still opens in the plain UnitActivity.
				id = unitInfo.getString("Id");
				theme = unitInfo.getJSONObject("ThemeInfo");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			if(unitId.equals(id))
			{
				if(theme != null)
				{
					startUnitBrandedActivityIntent(unitInfo);
				}
				else
				{
					startUnitActivityIntent(unitInfo);
				}
				break;
			}
		}
	}
	
	private void startUnitActivityIntent(JSONObject unitInfo)
	{
		if(isAdded())
		{
			Intent intent =  new Intent(getActivity(), UnitActivity.class);
			// The unit travels to the next screen as its JSON text under the key unitInfo.
			intent.putExtra("unitInfo", unitInfo.toString());
			startActivity(intent);
		}
	}
	
    private void startUnitBrandedActivityIntent(JSONObject unitInfo)
	{
		if(isAdded())
		{
			Intent intent =  new Intent(getActivity(), UnitBrandedActivity.class);
			intent.putExtra("unitInfo", unitInfo.toString());
			startActivity(intent);
		}
	}

    /**
     * Charge les unités.
     */   
    private void loadUnits()
    {
    	final WebProxy webProxy = new WebProxy(getNeeVoActivity());
		try
		{
			webProxy.getAllDisplayPropaneDevices(new ICallback()
			{
				@Override
				public void onResult(CallResponse callResponse)
				{
					// The fragment may be detached by the time the units come back.
					if(!isAdded())
					{
						return;
					}
					// Cleared only when a reply arrives, so the old rows stay on screen until new
					// data replaces them.
					units.clear();
					
					try
					{
						JSONObject unitInfo;
						// If an entry fails to parse, the loop stops there and the units read
						// before it are kept.
						for (int i = 0; i < callResponse.getJSONArray().length(); i++)
						{
							unitInfo = callResponse.getJSONArray().getJSONObject(i);
							units.add(unitInfo);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					
					// A unit named by a notification tap opens first, once.
					String unitIdToOpen = getNeeVoActivity().getNeeVoApplication().unitIdToOpen;
					// The application field is reset before the unit is opened, so a later reload
					// does not open it again.
					getNeeVoActivity().getNeeVoApplication().unitIdToOpen = null;
					if (unitIdToOpen != null)
					{
						openUnit(unitIdToOpen);
					}
					// Otherwise, only on the first result after the view is created: exactly one
					// unit opens directly, and zero units shows the add button pressed then clicks
					// it after 200 ms.
					else if (isFirstLoad)
					{
						if (units.size() == 1)
						{
							try
							{
								openUnit(units.get(0).getString("Id"));
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						else if (units.size() == 0)
						{
							imgBtnAdd.setPressed(true);
                            new Handler().postDelayed(new Runnable()
							{
    							@Override
    							public void run()
    							{
									imgBtnAdd.performClick();
    							}

    						}, 200);
						}
					}
					// Cleared after any result, including one that opened a unit from a
					// notification, so later resumes only refresh the list.
					isFirstLoad = false;
					
					if (units.size() > 0)
					{
						// An empty placeholder is appended after the real units, so three units
						// give the adapter four rows; with zero units nothing is added and the
						// help layout is shown instead.
						units.add(new JSONObject());
						mHelpLayout.setVisibility(View.GONE);
					}
					else
					{
						mHelpLayout.setVisibility(View.VISIBLE);
					}

					getUnitListAdapter().notifyDataSetChanged();
				}
				
				@Override
				public void onError(int errorType)
				{
					if(isAdded())
					{
						// Network errors arrive here asynchronously and only produce a short
						// toast; the list keeps its previous contents.
						Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		catch (MissingCredentialsException e)
		{
			// Missing credentials are thrown at once by the call itself, not through onError; both
			// paths show the same toast.
			e.printStackTrace();
			if(isAdded())
			{
				Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_SHORT).show();
			}
		}
    }
}
