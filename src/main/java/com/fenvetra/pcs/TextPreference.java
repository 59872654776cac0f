package com.fenvetra.pcs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Preference row that shows a settable text in its widget area; the text is held in a field and
 * copied into the view on every bind.
 */
public class TextPreference extends Preference {
	private CharSequence textInfo;
	
	public TextPreference(Context context) {
        super(context);

        setWidgetLayoutResource(R.layout.preference_widget_wifi_text);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_wifi_text);
    }

    public TextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_widget_wifi_text);
    }
    
	@Override
	protected void onBindView(View view) {
		TextView text = (TextView)view.findViewById(R.id.textInfo);
		text.setText(textInfo);
		
		super.onBindView(view);
	}
	
    /**
     * notifyChanged makes the list rebind this row, which is how the new text reaches
     * R.id.textInfo.
     */
    public void setText(CharSequence text) {
    	textInfo = text;
        notifyChanged();
    }
}
