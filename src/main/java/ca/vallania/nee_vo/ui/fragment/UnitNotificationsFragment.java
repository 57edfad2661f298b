/*
 * Lets the user edit how one registered unit sends notifications, then sends the changes to the
 * web service. The unit's JSON and an optional custom name arrive in the fragment arguments, and
 * the switches and the two-thumb range seek bar hold the editable state. Switch changes update
 * which level controls are visible, and thumb moves rewrite the percentage text. The save button
 * builds an update query from the current control values and finishes the activity once the server
 * accepts it.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.UpdatePropaneDeviceRequestQuery;
import ca.vallania.nee_vo.ui.widgets.RangeSeekBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment servant à modifier les notifications d'une unité enregistrée.
 * 
 */
public class UnitNotificationsFragment extends NeeVoFragment implements
		CompoundButton.OnCheckedChangeListener,
		RangeSeekBar.OnRangeSeekBarChangeListener
{
	/**
	 * Parsed from the UnitInfo argument; its Id names the device to update.
	 */
	private JSONObject    unitInfo;
	private String        customName;
	
	private Switch        alertsSwitch;
	private TextView	  alertsLevelsTextView;
	private RangeSeekBar  notificationRangeSeekBar;
	private Switch        fillDetectionSwitch;
	private Switch		  notifyDispatchSwitch;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.fragment_unit_notifications, container, false);
		
		Button btnSaveUnit = result.findViewById(R.id.button_update_unit);
		
		alertsSwitch = result.findViewById(R.id.alerts_levels_switch);
		alertsLevelsTextView = result.findViewById(R.id.alerts_levels_textview);
		notificationRangeSeekBar = result.findViewById(R.id.notification_range_seek_bar);
		fillDetectionSwitch = result.findViewById(R.id.fill_detection_switch);
		TextView notifyDispatchText = result.findViewById(R.id.notify_when_dispatched_text);
		notifyDispatchSwitch = result.findViewById(R.id.on_dispatch_switch);
		
		alertsSwitch.setOnCheckedChangeListener(this);
		fillDetectionSwitch.setOnCheckedChangeListener(this);
		notifyDispatchSwitch.setOnCheckedChangeListener(this);
		
		// The listener fires during a drag, so the percentage text follows the thumbs as they
		// move.
		notificationRangeSeekBar.setNotifyWhileDragging(true);
		notificationRangeSeekBar.setOnRangeSeekBarChangeListener(this);
		
		btnSaveUnit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				saveUnitDetails();
			}
		});

		
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			try
			{
				unitInfo = new JSONObject(arguments.getString("UnitInfo"));
				customName = arguments.getString("CustomName", null);
				// The dispatch controls appear only when the unit's JSON has NotifyDispatchEnabled
				// set to true; a missing key counts as false.
				boolean dispatchEnabled = unitInfo.optBoolean("NotifyDispatchEnabled", false);
				notifyDispatchText.setVisibility(dispatchEnabled ? View.VISIBLE : View.GONE);
				notifyDispatchSwitch.setVisibility(dispatchEnabled ? View.VISIBLE : View.GONE);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		setActivityTitleWithColor(getResources().getString(R.string.title_register_unit));
		
		// Fills the levels text once from the seek bar's starting thumbs, before any drag.
		refreshPercentValue();
		
		return result;
	}

	private void saveUnitDetails()
	{
		UpdatePropaneDeviceRequestQuery query = new UpdatePropaneDeviceRequestQuery();
		try
		{
			// An empty or absent custom name is sent as null.
			query.setCustomName(customName != null && !customName.equals("")? customName: null);
			query.setPropaneDeviceId(unitInfo.getString("Id"));
			query.setNotifyCriticalLevels(alertsSwitch.isChecked());
			// The upper thumb becomes the first level and the lower thumb the second; for example,
			// thumbs at 20 and 40 send NotifyAt1 40 and NotifyAt2 20.
			query.setNotifyAt1(notificationRangeSeekBar.getSelectedMaxValue().doubleValue());
			query.setNotifyAt2(notificationRangeSeekBar.getSelectedMinValue().doubleValue());
			query.setNotifyFillDetection(fillDetectionSwitch.isChecked());
			query.setNotifyDispatch(notifyDispatchSwitch.isChecked());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		WebProxy webProxy = new WebProxy(getNeeVoActivity());
		try
		{
			webProxy.updatePropaneDevice(query, new ICallback()
			{
				@Override
				public void onResult(CallResponse callResponse)
				{
					// The fragment may be detached by the time the reply arrives; in that case
					// nothing is shown.
					if (getActivity() == null) return;
					
					Toast.makeText(getActivity(), getResources().getString(R.string.updated_unit), Toast.LENGTH_LONG).show();
					// A successful update closes the hosting activity.
					getNeeVoActivity().finish();
				}

				@Override
				public void onError(int errorType)
				{
					if (getActivity() == null) return;
					
					Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
				}
			});
		}
		catch (MissingCredentialsException e)
		{
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Any of the three switches triggers this, but only the alerts switch decides whether the
		// level text and seek bar are shown.
		refreshLevelsControlVisibility();
	}

	@Override
	public void onRangeSeekBarValuesChanged(RangeSeekBar seekBar, Number min, Number max)
	{
		refreshPercentValue();
	}
	
	private void refreshLevelsControlVisibility()
	{
		if(alertsSwitch.isChecked())
		{
			alertsLevelsTextView.setVisibility(View.VISIBLE);
			notificationRangeSeekBar.setVisibility(View.VISIBLE);
		}
		else
		{
			alertsLevelsTextView.setVisibility(View.GONE);
			notificationRangeSeekBar.setVisibility(View.GONE);
		}
	}
	
	private void refreshPercentValue()
	{
		// The thumb values are cast to Integer, so the seek bar must hold Integer numbers; the
		// format string gets max, a percent sign, min and a percent sign, and the result is parsed
		// as HTML.
		Spanned s = Html.fromHtml(
				getString(R.string.alerts_levels_text, 
						 ((Integer) notificationRangeSeekBar.getSelectedMaxValue()).intValue(), 
						"%", 
						 ((Integer) notificationRangeSeekBar.getSelectedMinValue()).intValue(), 
						"%"));
		alertsLevelsTextView.setText(s);
	}
}
