/*
 * Shows a centered payment-result dialog and reports its three buttons to one listener. setResult
 * switches the icon, texts and repay button between success and failure. onCreate sizes the window
 * and wires the buttons. setResult looks the views up, so it works only after the content view
 * exists, which happens once show() has created the dialog. A static flag shared by every instance
 * makes show() do nothing while another instance is open, until dismiss() clears it.
 */
package com.dorrotix.mobile.cart;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotix.mobile.R;
import com.dorrotix.mobile.utils.ViewUtils;

public class PayResultDialog extends Dialog {

	/**
	 * Static, so it spans all instances: any show() after the first is ignored until some
	 * instance's dismiss() resets it.
	 */
	private static boolean isShown = false;

	private OnButtonClickedListener mOnButtonClickedListener;

	public PayResultDialog(Context context) {
		super(context, R.style.ConfirmDialog);
	}

	public void setOnButtonClickedListener(OnButtonClickedListener onButtonClickedListener) {
		mOnButtonClickedListener = onButtonClickedListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(R.style.WindowBottomInOutAnim);
		setContentView(R.layout.dialog_pay_result);

		Window dialogWindw = getWindow();
		WindowManager.LayoutParams lp = dialogWindw.getAttributes();
		// The window is 80% of the screen width; for example, a 1080 px screen gives 864.
		lp.width = (int) (ViewUtils.getScreenWidth(getContext()) * 0.8f);
		lp.gravity = Gravity.CENTER;
		dialogWindw.setAttributes(lp);

		// Taps outside the window leave the dialog open.
		setCanceledOnTouchOutside(false);
		
		initView();
	}

	/**
	 * Toggle result to show success or failed layout.
	 */
	public void setResult(boolean isSuccess) {
		ImageView resultIcon = (ImageView) findViewById(R.id.result_icon);
		TextView resultTitle = (TextView) findViewById(R.id.result_title);
		TextView resultDesc = (TextView) findViewById(R.id.result_desc);
		if (isSuccess) {
			resultIcon.setImageResource(R.drawable.pay_result_dialog_success);
			resultTitle.setText("支付成功");
			resultDesc.setText("我们会尽快处理您的订单");
			// The repay button is hidden on success and shown on failure, so only a failed payment
			// offers a retry.
			findViewById(R.id.repay).setVisibility(View.GONE);
		} else {
			resultIcon.setImageResource(R.drawable.pay_result_dialog_fail);
			resultTitle.setText("支付失败");
			resultDesc.setText("您的支付未成功，是否需要重新支付");
			findViewById(R.id.repay).setVisibility(View.VISIBLE);
		}
	}

	private void initView() {
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each button dismisses first, which clears the static flag before the listener
				// runs, so a listener can show a new result dialog; with no listener set, the
				// button just closes.
				dismiss();
				if (mOnButtonClickedListener != null) {
					mOnButtonClickedListener.onCloseClick();
				}
			}
		});

		findViewById(R.id.go_to_orders).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (mOnButtonClickedListener != null) {
					mOnButtonClickedListener.onGotoOrdersClicked();
				}
			}
		});

		findViewById(R.id.repay).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (mOnButtonClickedListener != null) {
					mOnButtonClickedListener.onRepayClicked();
				}
			}
		});

	}

	@Override
	public void show() {
		if (!isShown) {
			isShown = true;
			super.show();
		}
	}

	@Override
	public void dismiss() {
		isShown = false;
		super.dismiss();
	}

	public static interface OnButtonClickedListener {
		void onGotoOrdersClicked();

		void onCloseClick();

		void onRepayClicked();
	}
}
