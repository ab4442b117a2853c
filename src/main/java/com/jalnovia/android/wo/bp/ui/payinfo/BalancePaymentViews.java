/*
 * Builds the views of a balance payment page in code: a header with logo and title, a key/value
 * information table, a phone-number and verification-code form, a footer notice showing the charge
 * amount, and styled buttons. Each builder takes a Context and returns a new view tree. Colours
 * come from ThemeColor hex strings parsed by Color.parseColor, and spacing comes from DimenSize
 * pixel values. The phone form is the only shared state: buildPhoneForm stores its root in
 * phoneForm, and setPhone, getPhone and getVerifyCode find their EditText children by tag inside
 * it, so they must run after buildPhoneForm.
 */
package com.jalnovia.android.wo.bp.ui.payinfo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalnovia.android.util.DensityUtil;
import com.jalnovia.android.wo.bp.BalancePaymentSDK;

import java.util.List;

/**
 * 页面视图
 */
public class BalancePaymentViews {
	/**
	 * Root of the most recently built phone form; each call to buildPhoneForm replaces it, and it
	 * stays null until the first call.
	 */
	private View phoneForm;

	/**
	 * 信息列表（form）
	 */
	public View buildInfoGrid(Context ctx, String[] key, List<Object> value, int columns) {
		TableLayout table = new TableLayout(ctx);
		table.setBackgroundColor(Color.parseColor(ThemeColor.WHITE.toString()));
		table.setOrientation(TableLayout.VERTICAL);
		table.setShrinkAllColumns(true);

		// In two-column mode the row count rounds up, e.g. 5 keys give 5/2 + 1 = 3 rows and 4 keys
		// give 2; one column gives one row per key. Any other column count adds no rows, because
		// both branches below require columns to be 1 or 2.
		int rows;
		if (columns == 2) {
			rows = key.length % 2 == 0 ? key.length / 2 : (key.length / 2) + 1;
		} else {
			rows = key.length;
		}

		for (int i = 0; i < rows; i++) {
			// Full two-cell row: every row in two-column mode except the last row when the key
			// count is odd. With 5 keys, rows 0 and 1 take this branch and row 2 takes the
			// single-cell branch below.
			if (!((key.length % 2 != 0) && (i == rows - 1)) && columns == 2) {
				TableRow tr = new TableRow(ctx);
				tr.setBackgroundColor(Color.parseColor(ThemeColor.WHITE.toString()));
				for (int j = 0; j < columns; j++) {
					LinearLayout cell = new LinearLayout(ctx);
					cell.setBackgroundColor(Color.parseColor(ThemeColor.MID_BLUE_GRAY.toString()));
					cell.setOrientation(LinearLayout.HORIZONTAL);
					cell.setWeightSum(1);

					TextView keyText = new TextView(ctx);
					keyText.setPadding(DimenSize.DIMEN_5.pixels, DimenSize.DIMEN_5.pixels, 0, DimenSize.DIMEN_5.pixels);
					if (j == 0) {
						keyText.setText(key[i * columns + j]);
					} else if (j == columns - 1) {
						keyText.setText(key[i * columns + j]);
					}
					keyText.setTextColor(Color.parseColor(ThemeColor.WHITE.toString()));
					keyText.setBackgroundDrawable(new BitmapDrawable(DensityUtil.loadBitmap(ctx, "balance_payment_info_span_bg.png")));

					TextView valueText = new TextView(ctx);
					valueText.setPadding(DimenSize.DIMEN_5.pixels, DimenSize.DIMEN_5.pixels, 0, DimenSize.DIMEN_5.pixels);
					valueText.setBackgroundColor(Color.parseColor(ThemeColor.MID_BLUE_GRAY.toString()));
					valueText.setTextColor(Color.parseColor(ThemeColor.WHITE.toString()));
					// Values are read pairwise as i*2 and i*2+1, matching the key index
					// i*columns+j only because columns is 2 here. A value that is neither String
					// nor Double leaves the text empty.
					if (j == 0) {
						if (value.get(i * 2) instanceof String) {
							valueText.setText((String) value.get(i * 2));
						} else if (value.get(i * 2) instanceof Double) {
							valueText.setText(String.valueOf(value.get(i * 2)));
						}
					} else if (j == columns - 1) {
						if (value.get(i * 2 + 1) instanceof String) {
							valueText.setText((String) value.get(i * 2 + 1));
						} else if (value.get(i * 2 + 1) instanceof Double) {
							valueText.setText(String.valueOf(value.get(i * 2 + 1)));
						}
					}

					cell.addView(keyText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
					cell.addView(valueText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));

					// Index 0 of the screen size is used as the width, and each cell gets an equal
					// share, e.g. 1080 px over 2 columns gives 540 px, plus a 5 dp right margin.
					int screenWidth = DensityUtil.getScreenSize(ctx)[0];
					TableRow.LayoutParams cellParams = new TableRow.LayoutParams(screenWidth / columns, LinearLayout.LayoutParams.WRAP_CONTENT);
					cellParams.rightMargin = DimenSize.DIMEN_5.pixels;

					tr.addView(cell, cellParams);
				}
				TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = DimenSize.DIMEN_5.pixels;
				rowParams.leftMargin = DimenSize.DIMEN_5.pixels;
				rowParams.rightMargin = DimenSize.DIMEN_5.pixels;

				// Only the last row gets a bottom margin, so rows are separated by their top
				// margins and the table ends with one 5 dp gap.
				if (i == rows - 1) {
					rowParams.bottomMargin = DimenSize.DIMEN_5.pixels;
				}
				table.addView(tr, rowParams);
			}

			// Single-cell row: each row in one-column mode, or the odd leftover row in two-column
			// mode. In two-column mode this row always shows the last key and the last list value,
			// not a value indexed by i.
			if (((key.length % 2 != 0) && (i == rows - 1) && columns == 2) || columns == 1) {
				TableRow tr = new TableRow(ctx);
				tr.setBackgroundColor(Color.parseColor(ThemeColor.MID_BLUE_GRAY.toString()));

				LinearLayout cell = new LinearLayout(ctx);
				cell.setBackgroundColor(Color.parseColor(ThemeColor.MID_BLUE_GRAY.toString()));
				cell.setOrientation(LinearLayout.HORIZONTAL);
				cell.setWeightSum(1);

				TextView keyText = new TextView(ctx);
				keyText.setPadding(DimenSize.DIMEN_5.pixels, DimenSize.DIMEN_5.pixels, 0, DimenSize.DIMEN_5.pixels);
				if (columns == 2) {
					keyText.setText(key[key.length - 1]);
				} else {
					keyText.setText(key[i]);
				}
				keyText.setBackgroundDrawable(new BitmapDrawable(DensityUtil.loadBitmap(ctx, "balance_payment_info_span_bg.png")));
				keyText.setTextColor(Color.parseColor(ThemeColor.WHITE.toString()));

				TextView valueText = new TextView(ctx);
				valueText.setPadding(DimenSize.DIMEN_5.pixels, DimenSize.DIMEN_5.pixels, 0, DimenSize.DIMEN_5.pixels);
				// The value text is red for the odd leftover row in two-column mode and for the
				// last row in one-column mode; other single-column values are white.
				if (columns == 2) {
					valueText.setTextColor(Color.parseColor(ThemeColor.RED.toString()));
				} else {
					if (i == rows - 1) {
						valueText.setTextColor(Color.parseColor(ThemeColor.RED.toString()));
					} else {
						valueText.setTextColor(Color.parseColor(ThemeColor.WHITE.toString()));
					}
				}
				if (columns == 2) {
					if (value.get(value.size() - 1) instanceof String) {
						valueText.setText((String) value.get(value.size() - 1));
					} else if (value.get(value.size() - 1) instanceof Double) {
						valueText.setText(String.valueOf(value.get(value.size() - 1)));
					}
				} else {
					if (value.get(i) instanceof String) {
						valueText.setText((String) value.get(i));
					} else if (value.get(i) instanceof Double) {
						valueText.setText(String.valueOf(value.get(i)));
					}
				}

				cell.addView(keyText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
				cell.addView(valueText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));

				int screenWidth = DensityUtil.getScreenSize(ctx)[0];
				// The leftover row in two-column mode still uses half the screen width, so it
				// lines up with the left column above it.
				TableRow.LayoutParams cellParams = new TableRow.LayoutParams(columns == 1 ? screenWidth : screenWidth / columns, LinearLayout.LayoutParams.WRAP_CONTENT);

				tr.addView(cell, cellParams);

				TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = DimenSize.DIMEN_5.pixels;
				rowParams.leftMargin = DimenSize.DIMEN_5.pixels;
				rowParams.rightMargin = DimenSize.DIMEN_5.pixels;
				if (i == rows - 1) {
					rowParams.bottomMargin = DimenSize.DIMEN_5.pixels;
				}
				table.addView(tr, rowParams);
			}
		}

		return table;
	}

	/**
	 * 输入手机号码（form）
	 */
	public View buildPhoneForm(Context ctx, View.OnClickListener listener) {
		LinearLayout form = new LinearLayout(ctx);
		form.setOrientation(LinearLayout.VERTICAL);
		EditText phoneBox = new EditText(ctx);
		// The tags "phone", "access_code" and "verifyCode" are how the getters and the click
		// listener's view are found; renaming one breaks those lookups.
		phoneBox.setTag("phone");
		phoneBox.setHint("手机号");
		LinearLayout.LayoutParams phoneBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		phoneBoxParams.leftMargin = DimenSize.DIMEN_5.pixels;
		phoneBoxParams.rightMargin = DimenSize.DIMEN_5.pixels;
		form.addView(phoneBox, phoneBoxParams);

		Button button = new Button(ctx);
		button.setTag("access_code");
		button.setText("获取验证码");
		button.setTextColor(Color.parseColor(ThemeColor.WHITE.toString()));
		button.setBackgroundColor(Color.parseColor(ThemeColor.BLUE.toString()));
		button.setOnClickListener(listener);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.bottomMargin = DimenSize.DIMEN_3.pixels;
		button.setLayoutParams(buttonParams);

		EditText codeBox = new EditText(ctx);
		codeBox.setTag("verifyCode");
		codeBox.setHint("验证码");
		// The code box fills the rest of the row to the right of the button, whose own width wraps
		// its label.
		codeBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		LinearLayout codeRow = new LinearLayout(ctx);
		codeRow.setGravity(Gravity.CENTER_VERTICAL);
		codeRow.addView(button);
		codeRow.addView(codeBox);

		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		containerParams.leftMargin = DimenSize.DIMEN_5.pixels;
		containerParams.rightMargin = DimenSize.DIMEN_5.pixels;
		form.addView(codeRow, containerParams);

		// Kept so setPhone, getPhone and getVerifyCode can search this form; a later build makes
		// them read the new form only.
		phoneForm = form;

		return form;
	}

	public void setPhone(String v) {
		// Requires buildPhoneForm to have run first; until then phoneForm is null.
		EditText et = (EditText) phoneForm.findViewWithTag("phone");
		et.setText(v);
	}

	public String getPhone() {
		EditText et = (EditText) phoneForm.findViewWithTag("phone");
		Editable text = et.getText();
		// A null Editable is mapped to an empty string, so callers never receive null.
		if (text == null) {
			return "";
		} else {
			return text.toString();
		}
	}

	public String getVerifyCode() {
		EditText et = (EditText) phoneForm.findViewWithTag("verifyCode");
		Editable text = et.getText();
		if (text == null) {
			return "";
		} else {
			return text.toString();
		}
	}

	/**
	 * 标题栏
	 */
	public RelativeLayout buildHeader(Context ctx) {
		RelativeLayout header = new RelativeLayout(ctx);
		header.setBackgroundColor(Color.parseColor(ThemeColor.LIGHTGRAY_2.toString()));

		ImageView logoView = new ImageView(ctx);

		// The logo is pinned to the left edge and the title text to the right edge, vertically
		// centred, so both share one row without a linear layout.
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		logoView.setImageBitmap(DensityUtil.loadBitmap(ctx, "balance_payment_logo.jpg"));

		TextView pageTypeTxt = new TextView(ctx);
		pageTypeTxt.setText("请确认手机话费付费信息");
		// DimenSize pixels are already density-scaled, so the size is given in raw px units to
		// avoid scaling it twice.
		pageTypeTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenSize.DIMEN_FONT_7.pixels);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		pageTypeTxt.setLayoutParams(lp);

		header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.addView(logoView, logoParams);
		header.addView(pageTypeTxt, lp);

		return header;
	}

	/**
	 * 尾栏
	 */
	public LinearLayout buildFooter(Context ctx, double amount) {
		LinearLayout footer = new LinearLayout(ctx);
		footer.setOrientation(LinearLayout.VERTICAL);

		TextView helloTxt = new TextView(ctx);
		helloTxt.setText("亲,欢迎您使用联通手机话费支付功能");
		helloTxt.setTextColor(Color.parseColor(ThemeColor.LIGHTGRAY_2.toString()));
		helloTxt.setGravity(Gravity.CENTER_HORIZONTAL);

		// One LayoutParams object is shared by all three footer lines, so each gets full width and
		// centre gravity.
		LinearLayout.LayoutParams contentlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentlp.gravity = Gravity.CENTER;
		footer.addView(helloTxt, contentlp);

		TextView contentTxt = new TextView(ctx);
		// The amount is joined with Java's default double formatting, e.g. 1.0 appears as "1.0"
		// and 0.5 as "0.5".
		contentTxt
				.setText("订购须知：\n" +
						"1. 您购买的产品只能用于对应的应用软件，支付成功将从您手机话费扣" + amount + "元（不包含短信费用）\n" + "2. 您购买产品是按次扣费，无需退订，不点击支付不扣费");

		contentTxt.setTextColor(Color.parseColor(ThemeColor.LIGHTGRAY_2.toString()));
		contentTxt.setGravity(Gravity.LEFT);
		footer.addView(contentTxt, contentlp);

		TextView copyrightTxt = new TextView(ctx);
		copyrightTxt.setText("中国联通   版权所有");
		copyrightTxt.setTextColor(Color.parseColor(ThemeColor.LIGHTGRAY_2.toString()));
		copyrightTxt.setGravity(Gravity.CENTER_HORIZONTAL);
		footer.addView(copyrightTxt, contentlp);

		return footer;
	}

	/**
	 * Builds a plain button with the given label, text and background ThemeColors, the
	 * DIMEN_FONT_7 text size and the click listener; the caller supplies layout parameters when
	 * adding it.
	 */
	public Button buildButton(Context ctx, String text, ThemeColor textColor, ThemeColor backgroundColor, View.OnClickListener listener) {
		Button button = new Button(ctx);
		button.setBackgroundColor(Color.parseColor(backgroundColor.toString()));
		button.setText(text);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenSize.DIMEN_FONT_7.pixels);
		button.setTextColor(Color.parseColor(textColor.toString()));
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * Named colours as hex strings in #RRGGBB form, or #AARRGGBB for TRANSPARENT, whose alpha is
	 * 00.
	 */
	public static enum ThemeColor {
		BLUE("#00a3ee"), BLACK("#000000"), WHITE("#ffffff"), LIGHTGRAY("#d2d2d2"), RED("#ff0000"), RED_1("#b62619"), TRANSPARENT("#00ffffff"), WHITEGRAY("#f7f7f7"), DEEP_BLUE_GRAY(
				"#3e454d"), MID_BLUE_GRAY("#959595"), LIGHT_GREEN("#36d47f"), LIGHTGRAY_2("#cccccc");

		public String hex;

		ThemeColor(String v) {
			this.hex = v;
		}

		/**
		 * Every caller passes toString() to Color.parseColor, so this must keep returning the raw
		 * hex string.
		 */
		@Override
		public String toString() {
			return this.hex;
		}
	}

	/**
	 * Named sizes whose pixel value is fixed once, when the enum class is first initialised.
	 */
	public static enum DimenSize {
		DIMEN_1("dp", 1), DIMEN_5("dp", 5), DIMEN_3("dp", 3), DIMEN_20("dp", 20), DIMEN_10("dp", 10), DIMEN_15(
				"dp", 15), DIMEN_FONT_5("sp", 5), DIMEN_FONT_6("sp", 6), DIMEN_FONT_7("sp", 7), DIMEN_FONT_9("sp", 9), DIMEN_FONT_12("sp", 12);

		// size converted to pixels with the screen density ("dp") or scaled density ("sp")
		public int pixels;

		/**
		 * BalancePaymentSDK.density and scaledDensity must be set before DimenSize is first
		 * touched, because later changes do not reach these values. Adding 0.5 rounds to the
		 * nearest pixel, e.g. 5 dp at density 1.5 gives (int)(7.5 + 0.5) = 8. A unit other than
		 * "dp" or "sp" leaves pixels at 0.
		 */
		DimenSize(String fmt, int v) {
			if ("dp".equals(fmt))
				this.pixels = (int) (v * BalancePaymentSDK.density + 0.5f);
			else if ("sp".equals(fmt)) {
				this.pixels = (int) (v * BalancePaymentSDK.scaledDensity + 0.5f);
			}
		}
	}
}
