/*
 * Binds PowerPlan objects to rows of a RecyclerView. Each row shows the plan's time, the weekdays
 * it covers, whether it powers on, and an enable switch. Rows are display only: the ViewHolder
 * turns off focus and clicks on every button, and the switch is also disabled and hidden. A
 * whole-row click is forwarded to an optional ItemClickListener with the row's adapter position,
 * and setData swaps the list and redraws every row.
 */
package com.lanvolor.android.irene.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.power.Plan;
import com.lanvolor.android.irene.power.PowerPlan;

import java.util.EnumSet;
import java.util.List;

public class SchedulerRecycleViewAdapter extends RecyclerView.Adapter<SchedulerRecycleViewAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mTimeTextView;
        ToggleButton mSundayButton;
        ToggleButton mMondayButton;
        ToggleButton mTuesdayButton;
        ToggleButton mWednesdayButton;
        ToggleButton mThursdayButton;
        ToggleButton mFridayButton;
        ToggleButton mSaturdayButton;
        ToggleButton mPowerButton;
        Switch mEnableSwitch;

        /**
         * The day, power and enable controls only reflect plan data. Making them non-focusable and
         * non-clickable keeps taps and key navigation from toggling them out of step with the
         * plan.
         */
        ViewHolder(View itemView) {
            super(itemView);
            itemView.setFocusable(false);
            itemView.setClickable(false);
            mTimeTextView = itemView.findViewById(R.id.timeTextView);

            mSundayButton = itemView.findViewById(R.id.sundayButton);
            mSundayButton.setFocusable(false);
            mSundayButton.setClickable(false);
            mMondayButton = itemView.findViewById(R.id.mondayButton);
            mMondayButton.setFocusable(false);
            mMondayButton.setClickable(false);
            mTuesdayButton = itemView.findViewById(R.id.tuesdayButton);
            mTuesdayButton.setFocusable(false);
            mTuesdayButton.setClickable(false);
            mWednesdayButton = itemView.findViewById(R.id.wednesdayButton);
            mWednesdayButton.setFocusable(false);
            mWednesdayButton.setClickable(false);
            mThursdayButton = itemView.findViewById(R.id.thursdayButton);
            mThursdayButton.setFocusable(false);
            mThursdayButton.setClickable(false);
            mFridayButton = itemView.findViewById(R.id.fridayButton);
            mFridayButton.setFocusable(false);
            mFridayButton.setClickable(false);
            mSaturdayButton = itemView.findViewById(R.id.saturdayButton);
            mSaturdayButton.setFocusable(false);
            mSaturdayButton.setClickable(false);

            mPowerButton = itemView.findViewById(R.id.powerButton);
            mPowerButton.setFocusable(false);
            mPowerButton.setClickable(false);
            mEnableSwitch = itemView.findViewById(R.id.enableSwitch);
            mEnableSwitch.setFocusable(false);
            mEnableSwitch.setClickable(false);
            mEnableSwitch.setEnabled(false);
            mEnableSwitch.setVisibility(View.GONE);
            // setOnClickListener makes the row clickable again after the setClickable(false)
            // above, while focus stays off.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Nothing happens when no listener is set. getAdapterPosition can be
            // RecyclerView.NO_POSITION (-1) if the row's item was removed and the layout is not
            // yet updated.
            if (mItemClickListener != null) mItemClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    private List<PowerPlan> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mItemClickListener;

    /**
     * Leaves mData null, which getItemCount treats as zero rows until setData is called.
     */
    SchedulerRecycleViewAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }
    SchedulerRecycleViewAdapter(Context context, List<PowerPlan> data) {
        this(context);
        // The list is kept by reference, not copied.
        this.mData = data;
    }

    public void setData(List<PowerPlan> data) {
        this.mData = data;
        // Every row is rebound, because no finer change information is passed.
        this.notifyDataSetChanged();
    }

    @Override
    public SchedulerRecycleViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.scheduler_recycle_view_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the plan data to the views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PowerPlan plan = mData.get(position);
        holder.mTimeTextView.setText(SpyApp.formatTime12(plan.getTime()));

        EnumSet<Plan.Period> period = plan.getPeriod();

        // A day is checked when the set holds that day or a range covering it. For example,
        // {Mon2Fri} checks Monday to Friday and leaves the weekend off, {Sat2Sun} checks only
        // Saturday and Sunday, and Everyday checks all seven.
        holder.mSundayButton.setChecked(period.contains(Plan.Period.Sun) || period.contains(Plan.Period.Sat2Sun) || period.contains(Plan.Period.Everyday));
        holder.mMondayButton.setChecked(period.contains(Plan.Period.Mon) || period.contains(Plan.Period.Mon2Fri) || period.contains(Plan.Period.Mon2Sat) || period.contains(Plan.Period.Everyday));
        holder.mTuesdayButton.setChecked(period.contains(Plan.Period.Tue) || period.contains(Plan.Period.Mon2Fri) || period.contains(Plan.Period.Mon2Sat) || period.contains(Plan.Period.Everyday));
        holder.mWednesdayButton.setChecked(period.contains(Plan.Period.Wed) || period.contains(Plan.Period.Mon2Fri) || period.contains(Plan.Period.Mon2Sat) || period.contains(Plan.Period.Everyday));
        holder.mThursdayButton.setChecked(period.contains(Plan.Period.Thu) || period.contains(Plan.Period.Mon2Fri) || period.contains(Plan.Period.Mon2Sat) || period.contains(Plan.Period.Everyday));
        holder.mFridayButton.setChecked(period.contains(Plan.Period.Fri) || period.contains(Plan.Period.Mon2Fri) || period.contains(Plan.Period.Mon2Sat) || period.contains(Plan.Period.Everyday));
        // Saturday is covered by Sat, Sat2Sun, Mon2Sat and Everyday, while Sunday is not covered
        // by Mon2Sat.
        holder.mSaturdayButton.setChecked(period.contains(Plan.Period.Sat) || period.contains(Plan.Period.Sat2Sun) || period.contains(Plan.Period.Mon2Sat) || period.contains(Plan.Period.Everyday));

        // Checked means the plan's action is On; any other action leaves it unchecked.
        holder.mPowerButton.setChecked(PowerPlan.Action.On == plan.getAction());
        // The switch is set even though every holder hides and disables it.
        holder.mEnableSwitch.setChecked(plan.getEnabled());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list can be shown before any data arrives.
        return mData != null ? mData.size() : 0;
    }


    /**
     * Receives the clicked row view and its adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
