/*
 * Shows the live heart rate and heart-rate zone of the running workout, read from WorkoutManager's
 * current session on each refreshUi call. refreshUi writes the beat count or a measuring message,
 * then picks the zone data to show: the current zone, else the last known zone, else a no-zone
 * message. updateZoneUi turns the zone's display heart rate into a 0–100 position on HRZoneView.
 * Entering and leaving ambient view swaps the background, text colours and anti-aliasing.
 * HRZoneView is paused and resumed along with the fragment.
 */
package com.motorola.omni.fitness.ui;

import com.motorola.omni.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.omni.HeartUtils;
import com.motorola.omni.fitness.WorkoutManager;
import com.motorola.omni.fitness.WorkoutSession;
import com.motorola.omni.fitness.WorkoutSessionUtils;
import com.motorola.omni.fitness.model.HRZoneData;

public class WorkoutSessionHeartRateFragment extends WorkoutSessionFragment
{

  private TextView mHeartRateTitleTxt;
  private ImageView mHeartRateImg;
  private TextView mHeartRateText;
  private HRZoneView mHRZoneView;
  private TextView mZoneMessage;
  private View mHRZoneLayout;
  private TextView mZoneDurationText;
  private TextView mZoneTitle;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {


    View view = inflater.inflate(R.layout.heart_rate_fragment, container, false);
    mHRZoneView = (HRZoneView) view.findViewById(R.id.hr_zone_view);
    mHeartRateText = (TextView) view.findViewById(R.id.tv_hearrate_value);
    mZoneDurationText = (TextView) view.findViewById(R.id.zone_duration);
    mZoneMessage = (TextView) view.findViewById(R.id.zone_message);
    mHeartRateImg = (ImageView) view.findViewById(R.id.iv_hearrate_img);
    mHeartRateTitleTxt = (TextView) view.findViewById(R.id.tv_hearrate_title);
    mHRZoneLayout = (View)view.findViewById(R.id.hr_value_layout);
    mZoneTitle = (TextView)view.findViewById(R.id.zone_title);
    // Calling refreshUi here fills the newly found views right away instead of waiting for the
    // host's next refresh.
    refreshUi();
    return view;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // HRZoneView is resumed and paused in step with the fragment's own lifecycle calls.
    mHRZoneView.resume();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    mHRZoneView.pause();
  }

  @Override
  public void refreshUi()
  {
    // mHeartRateText is null until onCreateView has run, so this guard turns early refresh calls
    // from the host into no-ops.
    if ((getActivity() != null) && (mHeartRateText != null))
    {
      WorkoutSession session = WorkoutManager.getInstance(getActivity().getApplicationContext()).getCurrentWorkoutSession();
      if (session != null)
      {
        int currentHR = session.getCurrentHeartRate();

        // A rate of 0 or below means there is no reading yet, so the measuring message replaces
        // the number and the heart icon is hidden.
        if (currentHR > 0)
        {
          mHeartRateText.setText(String.valueOf(currentHR));
          mHeartRateImg.setVisibility(View.VISIBLE);
        }
        else
        {
          mHeartRateText.setText(getString(R.string.coach_msg_meas));
          mHeartRateImg.setVisibility(View.GONE);
        }

        HRZoneData data = session.getCurrentHRZData();

        if (data != null)
        {
          // -1: no current zone, fall back to the last known zone
          if (data.getZoneId() == -1)
          {
            HRZoneData lastData = session.getLastHRZData();
            if(lastData == null)
            {
              updateNozoneUi();
            }
            else
            {
              updateZoneUi(lastData);
            }
          }
          else
          {
            updateZoneUi(data);
          }

        }
        else
        {
          updateNozoneUi();
        }
      }
    }
  }

  private void updateNozoneUi()
  {
    mZoneTitle.setVisibility(View.GONE);
    mZoneDurationText.setVisibility(View.GONE);
    mZoneMessage.setVisibility(View.VISIBLE);
    // The message is filled with two whole numbers: the warm-up minimum rounded up, and one less
    // than the light minimum rounded up.
    String messageStr = getActivity().getResources().getString(R.string.hr_zone_main_message,  (int)Math.ceil(HeartUtils.HR_ZONE_WARM_UP_MIN), ((int)Math.ceil(HeartUtils.HR_ZONE_LIGHT_MIN)-1));
    mZoneMessage.setText(messageStr);
    // Passes zone -1 and progress 0, the values used when no zone applies.
    mHRZoneView.setZoneAndProgress(-1, 0, true);
  }

  private void updateZoneUi(HRZoneData data)
  {
      mZoneMessage.setVisibility(View.GONE);
      mZoneTitle.setVisibility(View.VISIBLE);
      mZoneDurationText.setVisibility(View.VISIBLE);
      mZoneDurationText.setText(WorkoutSessionUtils.generateDurationString(data.getDisplayDuration(), false,null));
      float displayHR = data.getDisplayHR();
      // Both ends of the scale are rounded up to whole numbers, as in the no-zone message.
      float minHR = (int)Math.ceil(HeartUtils.HR_ZONE_WARM_UP_MIN);
      float maxHR = (int)Math.ceil(HeartUtils.HR_ZONE_MAX_MAX);
      float delta = maxHR - minHR;
      // Clamping keeps the percentage within 0–100 even when the rate falls outside the scale.
      if (displayHR < minHR)
      {
        displayHR = minHR;
      }
      else if (displayHR > maxHR)
      {
        displayHR = maxHR;
      }

      // For example, with ends of 90 and 190, a display rate of 140 gives round(50 / 100 * 100) =
      // 50, and any rate above 190 gives 100.
      int percentage = Math.round(((displayHR - minHR)/delta) * 100);

      // The zone titles cover ids 1 to 5, which become 0 to 4 here.
      mHRZoneView.setZoneAndProgress(data.getZoneId() - 1, percentage, true);

      mZoneTitle.setText(getHRZoneStringResource(data.getZoneId()));

  }

  /**
   * Maps zone ids 1 to 5 to their title strings; any other id returns 0.
   */
  private int getHRZoneStringResource(int id)
  {
    int stringID = 0;
    switch (id)
    {
      case 1:
        stringID = R.string.title_very_light;
        break;
      case 2:
        stringID = R.string.title_light;
        break;
      case 3:
        stringID = R.string.title_moderate;
        break;
      case 4:
        stringID = R.string.title_hard;
        break;
      case 5:
        stringID = R.string.title_max;
        break;
      default:
        break;
    }
    return stringID;

  }

  /**
   * Nothing on this page depends on the pause or run state.
   */
  @Override
  public void sessionStateChanged()
  {

  }

  @Override
  public void enterAmbientView()
  {
    // Skipped when the fragment is detached, because getResources needs an attached activity.
    if (getActivity() != null)
    {
      mHRZoneLayout.setBackgroundResource(R.drawable.bac_layer_zone_layout_amb);
      mHRZoneView.setInAmbientMode(true);
      mZoneMessage.setTextColor(getResources().getColor(R.color.amb_text));
      mZoneMessage.getPaint().setAntiAlias(false);

      mHeartRateTitleTxt.setTextColor(getResources().getColor(R.color.text_translucent));
      mHeartRateTitleTxt.getPaint().setAntiAlias(false);

      mZoneDurationText.setTextColor(getResources().getColor(R.color.amb_text));
      mZoneDurationText.getPaint().setAntiAlias(false);

      mZoneTitle.setTextColor(getResources().getColor(R.color.amb_text));
      mZoneTitle.getPaint().setAntiAlias(false);
    }

  }

  @Override
  public void exitAmbientView()
  {

    if (getActivity() != null)
    {
      mHRZoneLayout.setBackgroundResource(R.drawable.bac_layer_zone_layout_light);
      // Asks the zone view to redraw so that the light background and colours take effect.
      updateDisplay();

      mHRZoneView.setInAmbientMode(false);
      mZoneMessage.setTextColor(getResources().getColor(R.color.text_translucent));
      mZoneMessage.getPaint().setAntiAlias(true);

      mHeartRateTitleTxt.setTextColor(getResources().getColor(R.color.secondary_text));
      mHeartRateTitleTxt.getPaint().setAntiAlias(true);

      mZoneDurationText.setTextColor(getResources().getColor(R.color.text_translucent));
      mZoneDurationText.getPaint().setAntiAlias(true);

      mZoneTitle.setTextColor(getResources().getColor(R.color.secondary_text));
      mZoneTitle.getPaint().setAntiAlias(true);
    }
  }

  @Override
  public void onPageFocus()
  {
  }

  private void updateDisplay()
  {
    mHRZoneView.invalidate();
  }
}
