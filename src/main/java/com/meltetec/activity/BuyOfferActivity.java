/*
 * Collects a buy offer for the BuyInfo passed in the launching intent's "buyinfo" extra, submits
 * it in the background and reports the outcome. Four tabs pick the offer type, which also sets the
 * input hint and unit. Two single-choice dialogs record the store-guarantee choice and the
 * validity period in fields that doSubmit checks later. doSubmit parses the number, turns the
 * chosen day count into an absolute timestamp, builds a BuyOffer and starts SubmitBuyOfferTask.
 * Its result comes back to handleResult on the UI thread, and the progress box shown before the
 * task is dismissed there or in onDestroy.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.domain.BuyInfo;
import com.meltetec.domain.BuyOffer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.utils.StringUtil;

public class BuyOfferActivity extends Activity {
    private ProgressBox progressBox;

    /**
     * Filled in onCreate. A tab's array index is also its view tag and the offerType it selects,
     * so the order here must match offerHints and offerUnits, which changeTab reads with the same
     * index.
     */
    private TextView[] offerTabs = new TextView[4];
    private static final String[] offerHints = { "直接输入优惠多少钱", "直接输入优惠点数（0-99）",
            "直接输入报价", "输入加价金额" };
    private static final String[] offerUnits = { "万元", "点", "万元", "万元" };

    private EditText offerEdit;
    private TextView offerUnitText;
    private TextView dianBaoText;
    private TextView validDateText;

    private static final String[] dianBaoItems = { "无需店保", "需要店保" };
    /**
     * -1 means nothing chosen, and doSubmit refuses to submit in that state. The dialog sets it as
     * soon as an item is tapped, before its confirm button is pressed.
     */
    private int dianBaoSelected = -1;

    private static final String[] validDateItems = { "1天", "3天", "5天", "7天" };
    /**
     * Parallel to validDateItems, so the dialog's chosen index maps to a day count. For example,
     * picking "5天" gives index 2, and validDates[2] is 5.
     */
    private static final int[] validDates = { 1, 3, 5, 7 };
    /**
     * -1 until a validity period is tapped in its dialog; doSubmit requires it to be 0 to 3.
     */
    private int validDateSelected = -1;

    /**
     * Index of the chosen offer tab, 0 until a tab is tapped.
     */
    private int offerType;

    private BuyInfo buyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_offer);

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit();
            }
        });

        offerTabs[0] = (TextView) findViewById(R.id.offerTab1);
        offerTabs[1] = (TextView) findViewById(R.id.offerTab2);
        offerTabs[2] = (TextView) findViewById(R.id.offerTab3);
        offerTabs[3] = (TextView) findViewById(R.id.offerTab4);

        offerEdit = (EditText) findViewById(R.id.offerEdit);
        offerUnitText = (TextView) findViewById(R.id.offerUnitText);

        for (int i = 0; i < offerTabs.length; i++) {
            // The tab stores its own index, so every tab can share the same listener code and
            // changeTab still learns which one was tapped.
            offerTabs[i].setTag(i);
            offerTabs[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    changeTab((Integer) view.getTag());
                }
            });
        }

        dianBaoText = (TextView) findViewById(R.id.dianBaoText);
        dianBaoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        BuyOfferActivity.this);

                // Passing dianBaoSelected as the checked item preselects the earlier choice when
                // the dialog is reopened; -1 preselects nothing.
                final AlertDialog dialog = builder
                        .setTitle("保险选择")
                        .setSingleChoiceItems(dianBaoItems, dianBaoSelected,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int which) {
                                        dianBaoSelected = which;
                                    }
                                }).setPositiveButton("确定", null)
                        .setNegativeButton("取消", null).show();

                // The positive button's listener is replaced after show(), once the button exists.
                // This bypasses the default behaviour of dismissing on every press, so the dialog
                // stays open and prompts when no item is chosen.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (dianBaoSelected >= 0) {
                                    dianBaoText.setText(dianBaoItems[dianBaoSelected]);
                                    dialog.dismiss();
                                } else {
                                    MessageBox.prompt(BuyOfferActivity.this,
                                            "请选择一项。");
                                }
                            }
                        });
            }
        });

        validDateText = (TextView) findViewById(R.id.validDateText);
        validDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        BuyOfferActivity.this);

                final AlertDialog dialog = builder
                        .setTitle("有效天数")
                        .setSingleChoiceItems(validDateItems,
                                validDateSelected,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        validDateSelected = which;
                                    }
                                }).setPositiveButton("确定", null)
                        .setNegativeButton("取消", null).show();

                // Same pattern as the guarantee dialog: the dialog closes only after a period is
                // chosen, and the label is updated from validDateItems.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (validDateSelected >= 0) {
                                    validDateText.setText(validDateItems[validDateSelected]);
                                    dialog.dismiss();
                                } else {
                                    MessageBox.prompt(BuyOfferActivity.this,
                                            "请选择一项。");
                                }
                            }
                        });
            }
        });

        // doSubmit uses this object's id as the offer's buy id.
        buyInfo = (BuyInfo) getIntent().getExtras().get("buyinfo");

        progressBox = new ProgressBox(this);
    }

    @Override
    protected void onDestroy() {
        // Closes the progress box in case the activity is destroyed while a submit is still
        // running, because onPostExecute then skips handleResult.
        progressBox.dismiss();
        super.onDestroy();
    }

    private void doSubmit() {
        String offerText = offerEdit.getText().toString();
        // The checks run in this order: empty text, then number parsing, then guarantee choice,
        // then validity period. The first one that fails shows a prompt and stops the submit.
        if (StringUtil.isEmptyOrNull(offerText)) {
            MessageBox.prompt(this, "请输入出价数据。");
            return;
        }

        double offerNum;
        try {
            // Accepts whatever Double.parseDouble accepts, e.g. "12.5" gives 12.5.
            offerNum = Double.parseDouble(offerText);
        } catch (NumberFormatException e) {
            MessageBox.prompt(this, "请输入数字。");
            return;
        }

        if (dianBaoSelected == -1) {
            MessageBox.prompt(BuyOfferActivity.this, "请选择是否店保。");
            return;
        }

        if (validDateSelected == -1) {
            MessageBox.prompt(BuyOfferActivity.this, "请设置有效期。");
            return;
        }

        Calendar cal = Calendar.getInstance();
        // Adds the chosen number of days to the current device time. For example, index 0 adds 1
        // day and index 3 adds 7 days.
        cal.add(Calendar.DATE, validDates[validDateSelected]);

        // Formats in the device's default time zone and locale as a 24-hour "yyyy-MM-dd HH:mm:ss"
        // string.
        SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String validDate = dtFmt.format(cal.getTime());

        BuyOffer offer = new BuyOffer();
        // offerType: 0 discount amount, 1 discount points, 2 price, 3 markup.
        offer.setOfferType(offerType);
        offer.setOfferNum(offerNum);
        offer.setValidDate(validDate);
        // dianBaoType: 0 no store guarantee, 1 guarantee required.
        offer.setDianBaoType(dianBaoSelected);
        offer.setBuyId(buyInfo.getId());

        // Shown before the task starts so the user sees activity; handleResult or onDestroy
        // dismisses it.
        progressBox.show("正在提交数据...");
        SubmitBuyOfferTask task = new SubmitBuyOfferTask();
        task.execute(offer);
    }

    private void changeTab(int index) {
        // Saved here and sent unchanged by doSubmit; it stays 0 if no tab is ever tapped.
        offerType = index;

        // Every tab is reset to the unselected colours first, so only the tapped tab ends up
        // highlighted.
        for (int i = 0; i < offerTabs.length; i++) {
            offerTabs[i].setTextColor(Color.BLACK);
            offerTabs[i].setBackgroundColor(Color.parseColor("#f7f8f8"));
        }
        offerTabs[index].setTextColor(Color.WHITE);
        offerTabs[index].setBackgroundColor(Color.parseColor("#3296ff"));

        offerEdit.setHint(offerHints[index]);
        // Clears the previous input because the same number means something different under each
        // offer type.
        offerEdit.setText(null);
        offerUnitText.setText(offerUnits[index]);
    }

    /**
     * Runs the network submit off the UI thread. The Integer result is 0 for success, and anything
     * else counts as failure.
     */
    private class SubmitBuyOfferTask extends AsyncTask<BuyOffer, Integer, Integer> {

        @Override
        protected Integer doInBackground(BuyOffer... args) {
            Integer result;
            try {
                // Any failure is reported as -1.
                result = DataClient.getInstance().submitBuyOffer(args[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                result = -1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Skips UI updates while the activity is finishing or being recreated for a
            // configuration change.
            if (isFinishing() || isChangingConfigurations())
                return;
            handleResult(result);
        }
    }

    private void handleResult(Integer result) {
        progressBox.dismiss();

        // Only 0 counts as success. The -1 produced by an exception and any other code show the
        // retry prompt and keep the form open.
        if (result.intValue() == 0) {
            MessageBox.prompt(this, "提交成功，请等待寻车人联系。",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // RESULT_OK reaches the caller only after the user acknowledges the
                            // success prompt.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
        } else {
            MessageBox.prompt(this, "提交失败，请稍后重试。");
        }
    }

    /**
     * Every exit, whether cancel or after success, slides out to the bottom.
     */
    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the closing animation applies to this exit.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }
}
