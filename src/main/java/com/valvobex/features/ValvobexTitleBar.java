/*
 * Title bar view inflated from valvobex_title_bar; its home strip takes the leading color from
 * ValvobexDisplayUtils. The feature activity calls setCloseButton to attach a close handler and to
 * set the icon, then calls setTitle with the resolved title.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexTitleBar extends RelativeLayout {

	private LayoutInflater inflater;

	public ValvobexTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		inflater.inflate(ValvobexResources
				.getResourceId("layout/valvobex_title_bar"), this);

		View titleStripVert = findViewById(ValvobexResources
				.getResourceId("id/valvobexTitleHomeBg"));

		titleStripVert.setBackgroundColor(ValvobexDisplayUtils.getLeadingColor());

	}

	public void setCloseButton(final Activity activity) {
		OnClickListener closeButtonListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing is handed to the controller with the hosting activity, rather than just
				// finishing that activity.
				ValvobexController.closePanel(activity);
			}
		};
		View closeButton = findViewById(ValvobexResources
				.getResourceId("id/valvobexTitleLeftClose"));
		closeButton.setOnClickListener(closeButtonListener);

		String iconStr = ValvobexDisplayUtils.getIcon();
		ImageView icon = (ImageView) findViewById(ValvobexResources
				.getResourceId("id/valvobexIcon"));
		// getIcon returns a resource name, which is turned into an id here.
		icon.setImageResource(ValvobexResources.getResourceId(iconStr));
	}

	public void setTitle(String titleText) {
		TextView title = (TextView) findViewById(ValvobexResources
				.getResourceId("id/valvobexTitleText"));
		title.setText(titleText);
	}

}
