/*
 * Provides a slider preference for framework (non-androidx) preference screens that stores an
 * integer as progress times a step interval. The bar's range is scaled down by the same interval.
 * XML attributes set the maximum, the interval and whether an edit button appears. onCreateView
 * rebuilds the stock row as a title, bar and summary column, optionally placed beside a button
 * that opens a numeric entry dialog. Dragging checks each value with the change listener and
 * commits or reverts only when the touch ends, while setProgress persists the value, updates
 * dependents and redraws.
 */
package com.cyledex.videocast.ui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.cyledex.videocast.R;

public class SeekBarPreference extends Preference implements OnSeekBarChangeListener {
    
    /**
     * The max attribute is read from the android namespace, while interval and the edit button
     * flag come from the app's own attributes.
     */
    private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";
    private static final String AUTO_NS="http://schemas.android.com/apk/res-auto";
    private static final String ATTR_MAXVALUE="max";
    private static final String ATTR_INTERVAL_VALUE="interval";
    private static final String ATTR_HAS_EDIT_BUTTON="hasEditButton";
    
    private TextView title;
    private TextView summary;
    private SeekBar seekbar;
    
    /**
     * Set while dragging when the change listener rejects the latest value, and read when the
     * touch ends.
     */
    private boolean discard=false;
    // Seek bar position; the persisted value is progress * interval
    private int progress;

    /**
     * Step size in stored units, defaulting to 1 when the attribute is absent.
     */
    private int interval;
    /**
     * Bar maximum counted in steps, not in stored units.
     */
    private int max;
    private boolean hasEditButton;
    
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        
    }
    
    public SeekBarPreference(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Converts the XML maximum from stored units into a step count with rounding. For example, max
     * 100 with interval 15 gives 6.67, rounded to 7 steps, so the top step stores 105. Without
     * attributes, every field keeps its zero default.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            max = attrs.getAttributeIntValue(ANDROID_NS, ATTR_MAXVALUE, 100);
            interval = attrs.getAttributeIntValue(AUTO_NS, ATTR_INTERVAL_VALUE, 1);
            max = Math.round((float)max/(float)interval) ;
            hasEditButton = attrs.getAttributeBooleanValue(AUTO_NS, ATTR_HAS_EDIT_BUTTON, false);
        }
    }
    
    public int getProgress() {
        return progress;
    }
    
    /**
     * Puts the bound row's bar in step with this preference whenever the view is rebound, for
     * example after a recycled row.
     */
    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        seekbar=view.findViewById(android.R.id.progress);
        if(seekbar!=null){
            // The max is set before the progress because SeekBar clamps progress to its current
            // max, and a stale smaller max would cut the value down.
            seekbar.setMax(this.max);
            seekbar.setOnSeekBarChangeListener(this);
            seekbar.setProgress(this.progress);
        }
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        Context myContext = getContext();
        View view=super.onCreateView(parent);
        LinearLayout.LayoutParams params;
        
        LinearLayout layout=new LinearLayout(myContext);
        layout.setId(android.R.id.widget_frame);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The stock row's padding is copied onto the new column so its content keeps the row's
        // insets.
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        
        // Title and summary are detached from the stock row before being added to the column,
        // because addView throws for a view that already has a parent.
        title=view.findViewById(android.R.id.title);
        ViewGroup titleParent = (ViewGroup) title.getParent();
        titleParent.removeView(title);
        layout.addView(title);
        
        // The bar is created here and found again by its id in onBindView.
        seekbar = new SeekBar(myContext);
        seekbar.setId(android.R.id.progress);
        seekbar.setMax(max);
        seekbar.setOnSeekBarChangeListener(this);
        layout.addView(seekbar);
        
        summary=view.findViewById(android.R.id.summary);
        ViewGroup summaryParent = (ViewGroup) summary.getParent();
        summaryParent.removeView(summary);
        layout.addView(summary);
        
        if (hasEditButton) {
            LinearLayout mainLayout = new LinearLayout(myContext);
            mainLayout.setId(android.R.id.widget_frame);
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mainLayout.setLayoutParams(mainParams);


            // Zero width with weight 1 lets the column fill whatever width the button leaves.
            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            layout.setLayoutParams(params);
            mainLayout.addView(layout);

            Button button = new Button(myContext);
            button.setText(R.string.seek_pref_edit_button_label);
            button.setTextAppearance(myContext, android.R.style.TextAppearance_Small);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            button.setLayoutParams(params);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(myContext);
                    alert.setTitle(title.getText()); 
                    alert.setMessage(summary.getText()); 

                    final EditText input = new EditText(myContext); 
                    // The dialog opens with the stored value, progress * interval.
                    String value = String.valueOf(seekbar.getProgress()*interval);
                    input.setText(value);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    alert.setView(input);

                    alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // The typed number is treated as a value and divided down to steps,
                            // e.g. 47 with interval 15 gives 3. Input above the bar's max is
                            // capped. Input that does not parse, or that the change listener
                            // rejects, leaves progress unchanged.
                            int progress = Integer.parseInt(input.getText().toString())/interval;
                            // With 7 steps and interval 15, typing 200 gives 13 steps, which is
                            // capped to 7 and stored as 105.
                            if (progress > seekbar.getMax()) {
                                progress = seekbar.getMax();
                            }
                            // The listener receives the value in stored units, as it does while
                            // dragging.
                            if (callChangeListener(Integer.valueOf(progress*interval))) {
                                setProgress(progress);
                            }
                        } catch (NumberFormatException n) {
                            //nothing;
                        }
                      }
                    });

                    alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      // Do nothing.
                    }
                    });

                    alert.show();
                }
            });

            mainLayout.addView(button);

            return mainLayout;
        }

        return layout;
    }

    
    @Override
    public Object onGetDefaultValue(TypedArray ta, int index) {
        // The XML default is read as an int in stored units, and onSetInitialValue divides it by
        // the interval.
        return ta.getInt(index, this.progress);
    }

    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Only records whether the listener accepts the value, progress * interval. Nothing is
        // persisted until the touch ends.
        this.discard=!callChangeListener(Integer.valueOf(value*interval));
    }
    
    @Override
    public void onSetInitialValue(boolean restore, Object defaultValue) {
        // Stored units are converted back to steps with rounding. A persisted 45 with interval 15
        // gives 3, and a default of 50 gives 3.33, which rounds to 3. When nothing is persisted,
        // the fallback is the current progress times the interval.
        float initialValue = (float)(restore ? getPersistedInt(this.progress*interval) : (Integer)defaultValue)/interval;
        setProgress(Math.round(initialValue));
    }
    
    public void onStartTrackingTouch(SeekBar seek) {
        // Cleared at the start of each drag, so a rejection from an earlier drag cannot revert
        // this one.
        this.discard=false;
    }

    public void onStopTrackingTouch(SeekBar seek) {
        // After a rejected value the bar snaps back to the last committed step. Otherwise the
        // final position goes through setProgress, which persists it.
        if(this.discard){
            seek.setProgress(this.progress);
        }else{
            setProgress(seek.getProgress());
        }
    }
    
    /**
     * Takes a step count directly, unlike the XML max, which is given in stored units.
     */
    public void setMax(int max){
        this.max=max;
        if(this.seekbar!=null){
            this.seekbar.setMax(this.max);
        }
    }
    
    public void setProgress(int progress) {
        // An unchanged value returns early, with no write and no notifications.
        if(this.progress!=progress){
            this.progress=progress;
            persistInt(this.progress*interval);
            // Dependents are re-evaluated because a progress of 0 disables them.
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        // A progress of 0 disables dependents, and any other value defers to the base rule.
        return progress == 0 || super.shouldDisableDependents();
    }
}
