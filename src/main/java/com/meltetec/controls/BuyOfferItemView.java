/*
 * List row for a BuyOffer. init fills the badge, offer text, valid date, district, store-guarantee
 * type, credit and contact details, and decides whether the contact block and the assure button
 * show. Contact details show when the caller passes paid as 1 or a view amount of zero or less,
 * and toggle later flips that block by hand. The assure button hands this view and the offer from
 * the latest init to the listener set through setOnAssureClickListener.
 */
package com.meltetec.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.R;
import com.meltetec.domain.BuyOffer;

public class BuyOfferItemView extends LinearLayout {
	/**
	 * Indexed by offerType: 0 discount amount, 1 discount points, 2 price, 3 markup.
	 */
	private static final String[] offerFormats = {"优惠%.2f万元", "优惠%.0f点", "%.2f万元", "加价%.2f万元"};
	
	/**
	 * Receives assure button clicks together with the row view and the offer it shows.
	 */
	public interface OnAssureClickListener {
		public void onClick(View sender, BuyOffer bo);
	}
	private OnAssureClickListener listener;
	private BuyOffer bo;
	
	private ImageView authImage;
	private TextView priceText;
	private TextView validDateText;
	private TextView districtText;
	private TextView dianBaoText;
	private TextView creditText;
	private View contactLayout;
	private TextView realnameText;
	private TextView companyText;
	private TextView mobileText;
	private Button assureButton;

	public BuyOfferItemView(Context context) {
		this(context, null);
	}

	public BuyOfferItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View view = LayoutInflater.from(context).inflate(R.layout.listview_buyoffer_item, this);
		this.authImage = (ImageView)view.findViewById(R.id.authImage);
		this.priceText = (TextView)view.findViewById(R.id.priceText);
		this.validDateText = (TextView)view.findViewById(R.id.validDateText);
		this.districtText = (TextView)view.findViewById(R.id.districtText);
		this.dianBaoText = (TextView)view.findViewById(R.id.dianBaoText);
		this.creditText = (TextView)view.findViewById(R.id.creditText);
		this.contactLayout = view.findViewById(R.id.contactLayout);
		this.realnameText = (TextView)view.findViewById(R.id.realnameText);
		this.companyText = (TextView)view.findViewById(R.id.companyText);
		this.mobileText = (TextView)view.findViewById(R.id.mobileText);
		this.assureButton = (Button)view.findViewById(R.id.assureButton);
	}
	
	public void setOnAssureClickListener(OnAssureClickListener listener) {
		this.listener = listener;
	}
	
	public void init(BuyOffer bo, int paid, double viewAmount) {
		this.bo = bo;
		
		if (bo.getUserType() == 1) {
			authImage.setImageResource(R.drawable.auth_4s);
			authImage.setVisibility(View.VISIBLE);
		}
		else if (bo.getUserType() == 2) {
			authImage.setImageResource(R.drawable.auth_zh);
			authImage.setVisibility(View.VISIBLE);
		}
		
		// offerType picks the format string, so it must be 0 to 3. For example, type 1 with an
		// offerNum of 3 gives "优惠3点", and type 2 with 25.8 gives "25.80万元".
		this.priceText.setText(String.format(offerFormats[bo.getOfferType()], bo.getOfferNum()));
		// Shows "MM-dd" of a "yyyy-MM-dd..." date.
		this.validDateText.setText(bo.getValidDate().substring(5, 10));
		this.districtText.setText(bo.getUserDistrict());
		// Type 0 is 裸车 (no store guarantee); every other value shows 店保.
		this.dianBaoText.setText(bo.getDianBaoType()==0?"裸车":"店保");
		this.creditText.setText(String.format("信誉%.1f", bo.getUserCredit()));
		if (paid == 1 || viewAmount <= 0) {
			this.contactLayout.setVisibility(View.VISIBLE);
		}
		else {
			this.contactLayout.setVisibility(View.GONE);
		}
		this.realnameText.setText(bo.getUserRealname());
		this.companyText.setText(bo.getUserCompany());
		this.mobileText.setText(bo.getUserMobile());
		if (paid == 1) {
			this.assureButton.setVisibility(View.GONE);
		}

		// A new click listener replaces the old one on each init. It reads listener and bo when
		// clicked, so the listener may be set before or after init.
		this.assureButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(BuyOfferItemView.this, BuyOfferItemView.this.bo);
			}
		});
	}
	
	/**
	 * Shows the contact block when it is GONE and hides it otherwise, so toggling twice returns it
	 * to the state init chose.
	 */
	public void toggle() {
		if (this.contactLayout.getVisibility() == View.GONE)
			this.contactLayout.setVisibility(View.VISIBLE);
		else
			this.contactLayout.setVisibility(View.GONE);
	}
}
