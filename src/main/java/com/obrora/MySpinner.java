/*
 * A TextView that works as a dropdown. Tapping it shows a single-choice AlertDialog built from a
 * string list, and the chosen string becomes its text. init makes the view its own click listener
 * and creates the shared builder. setAdapter loads that builder with items and handlers, so a tap
 * before it shows a dialog without them. Each tap creates a new dialog from the builder, and
 * choices or cancellations go to an optional listener.
 */
package com.obrora;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class MySpinner extends TextView implements View.OnClickListener {
	AlertDialog.Builder dialogBuilder;
	AlertDialog dialog;
	OnItemSelectedListener itemSelectedListener;
	
	@Override
    public void onClick(View view) {
		 // A new dialog is built on each tap, so the field only refers to the latest one.
		 dialog = dialogBuilder.create();
	            dialog.show();
         try { 
			// Copies the host Activity's system UI visibility flags onto the dialog window, for
			// example a hidden status bar. If the context is not an Activity, the cast throws and
			// the exception is swallowed, so the dialog keeps its default flags.
			dialog.getWindow()
			     .getDecorView()
			     .setSystemUiVisibility(((Activity)this.getContext()).getWindow()
			                                 .getDecorView()
			                                 .getSystemUiVisibility());

		} catch (Exception e) {}

    }
	
	public MySpinner(Context  context)
	{
		super(context);
		init(context);
	}
	
	public MySpinner(Context  context, AttributeSet  attributes)
	{
		super(context, attributes);
		init(context);
	}
	
	public MySpinner(Context  context, AttributeSet  attributes, int style)
	{
		super(context, attributes, style);
		init(context);
	}
	
	@TargetApi(21)
	public MySpinner(Context  context, AttributeSet  attributes, int style, int styleRes)
	{
		super(context, attributes, style, styleRes);
		init(context);
	}
	
	public void init(final Context context)
	{
		dialogBuilder = new AlertDialog.Builder(context);
		
		this.setOnClickListener(this);
	}
	
	public void setItemSelectedListener(OnItemSelectedListener listener) {
		this.itemSelectedListener = listener;
	}
	
	public void setAdapter(final List<String> items, int startIndex) {
		// Out-of-range start indexes fall back to the first item. With 5 items, startIndex 7
		// becomes 0. Negative values pass through unchanged.
		if(startIndex >= items.size())
			startIndex = 0;
		dialogBuilder.setSingleChoiceItems(items.toArray(new String[items.size()]), startIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener runs before the text is updated to the chosen string.
				dialog.dismiss();
				if (itemSelectedListener != null)
					itemSelectedListener.onItemSelected(which);
				setText(items.get(which));
			}
		});
		
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (itemSelectedListener != null)
					itemSelectedListener.onCancel();
			}
		});
		
		// A negative startIndex such as -1 leaves the current text untouched.
		if (startIndex > -1) {
			setText(items.get(startIndex));
		}
	}
	
	public void dismissDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	public static interface OnItemSelectedListener {
		public void onItemSelected(int position);
		public void onCancel();	
	}
}
