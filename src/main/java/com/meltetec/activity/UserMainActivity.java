/*
 * Home screen for the signed-in user: avatar, name, auth badge, credit, score, a list of account
 * sections and actions for check-in, authentication, sharing, version check, password and mobile
 * changes and logout. onCreate first fills what the session in MyApplication already holds, then
 * starts GetUserInfoTask, whose callback adds the badge, credit, score and balance and writes the
 * auth type back to the session. List taps either open an activity through goActivity or, for the
 * share entry, show a share sheet. The balance is kept as text in the first ListItem and drawn by
 * a BalanceItemView. Both the user fetch and the MyAccountActivity result update it, followed by
 * notifyDataSetChanged.
 */
package com.meltetec.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetec.MyApplication;
import com.meltetec.R;
import com.meltetec.controls.AvatarImageView;
import com.meltetec.controls.BalanceItemView;
import com.meltetec.domain.Lottery;
import com.meltetec.domain.User;
import com.meltetec.domain.VersionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bridelio.framework.controls.MessageBox;
import bridelio.framework.controls.ShareSheet;
import bridelio.framework.tencent.qq.QQSnsShare;
import bridelio.framework.tencent.wechat.WechatShare;

public class UserMainActivity extends FragmentActivity {

    /**
     * Credit keeps one decimal, so a credit of 4.56 shows with 4.6. Score uses %d, so the value
     * passed must be an integer type or String.format throws.
     */
    private static final String Credit_Format = "信誉%.1f";
    private static final String Score_Format = "积分%d";
    /**
     * These two codes let onActivityResult tell the balance return apart from the avatar return.
     */
    private static final int REQUEST_MYACCOUNT = 1;
    private static final int REQUEST_CHANGEAVATAR = 2;

    private AvatarImageView avatarImage;
    private TextView nameText;
    private ImageView authImage;
    private TextView creditText;
    private TextView scoreText;
    private ListView listView;
    private CustomAdapter adapter;
    /**
     * Backs the adapter and is indexed by position in both the click handler and getView.
     * Insertion order therefore fixes positions, and index 0 must stay the balance entry.
     */
    private ArrayList<ListItem> itemList;

    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_main);

        final ImageView actionImage = (ImageView)findViewById(R.id.actionImage);
        actionImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                PopupMenu menu = new PopupMenu(UserMainActivity.this, actionImage);
                menu.getMenuInflater().inflate(R.menu.activity_userhome_action, menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Menu ids not listed here do nothing.
                        switch(item.getItemId()){
                            case R.id.action_check_version:
                                checkVersion();
                                break;
                            case R.id.action_change_passwd:
                                Intent intent = new Intent();
                                intent.setClass(UserMainActivity.this, ChangePasswdActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.action_change_mobile:
                                Intent intent2 = new Intent();
                                intent2.setClass(UserMainActivity.this, ChangeMobileActivity.class);
                                startActivity(intent2);
                                break;
                        }

                        return false;
                    }
                });
                menu.show();
            }
        });

        avatarImage = (AvatarImageView)findViewById(R.id.avatarImage);
        // Loads the avatar for the user id stored in the current session.
        avatarImage.setUserId(MyApplication.getCurrent().getUserId(), 160);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(UserMainActivity.this, ChangeAvatarActivity.class);
                startActivityForResult(intent, REQUEST_CHANGEAVATAR);
            }
        });

        nameText = (TextView)findViewById(R.id.nameText);
        // The name comes from the session straight away, before any fetch finishes.
        nameText.setText(MyApplication.getCurrent().getRealname());

        // The badge keeps its layout state until the fetch reports auth type 1 or 2.
        authImage = (ImageView) findViewById(R.id.authImage);

        creditText = (TextView)findViewById(R.id.creditText);
        scoreText = (TextView)findViewById(R.id.scoreText);

        View userAuthLayout = findViewById(R.id.userAuthLayout);
        userAuthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUserAuth();
            }
        });

        View userCheckinLayout = findViewById(R.id.userCheckinLayout);
        userCheckinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUserCheckin();
            }
        });

        // Position 0 is the balance entry, the only one opened for a result. The share entry has
        // no target class and is marked by its func "share".
        itemList = new ArrayList<ListItem>();
        itemList.add(new ListItem(R.drawable.user_balance, "账户余额", MyAccountActivity.class));
        itemList.add(new ListItem(R.drawable.user_sell, "我的车源", MySellsActivity.class));
        itemList.add(new ListItem(R.drawable.user_buy, "我的寻车", MyBuysActivity.class));
        itemList.add(new ListItem(R.drawable.user_order, "我的订单", MyOrdersActivity.class));
        itemList.add(new ListItem(R.drawable.user_message, "我的消息", MyMessagesActivity.class));
        itemList.add(new ListItem(R.drawable.user_share, "分享易买车给朋友", null, "share"));
        itemList.add(new ListItem(R.drawable.user_contact, "联系客服", CustServiceActivity.class));

        listView = (ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem item = itemList.get(position);
                // A target class wins. Otherwise the func key picks the action, and an entry with
                // neither does nothing.
                if (item.clazz != null) {
                    goActivity(item.clazz);
                } else if ("share".equals(item.func)) {
                    doShare();
                }
            }
        });
        // getView below builds its own rows, so the row layout passed here is not what appears on
        // screen.
        adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, itemList);
        listView.setAdapter(adapter);

        View logoutLayout = findViewById(R.id.logoutLayout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The session is cleared before the main screen opens.
                MyApplication.getCurrent().signOut();

                Intent intent = new Intent();
                intent.setClass(UserMainActivity.this,MainActivity.class);
                startActivity(intent);
            }
        });

        // Fresh user data from the server. A null result leaves the values already shown from the
        // session.
        Tasks.GetUserInfoTask task = new Tasks.GetUserInfoTask(new Tasks.OnGetUserInfoListener() {
            @Override
            public void onGetUserInfoComplete(User newUser) {
                if (newUser != null) {
                    user = newUser;

                    // Auth types 1 and 2 choose different badges; any other value leaves authImage
                    // as it was.
                    if (user.getAuthType() == 1) {
                        authImage.setImageResource(R.drawable.auth_4s);
                        authImage.setVisibility(View.VISIBLE);
                    } else if (user.getAuthType() == 2) {
                        authImage.setImageResource(R.drawable.auth_zh);
                        authImage.setVisibility(View.VISIBLE);
                    }

                    creditText.setText(String.format(Credit_Format, user.getCredit()));
                    scoreText.setText(String.format(Score_Format, user.getScore()));

                    // For a balance of 1234.5 the entry's text becomes "：￥1234.50元", which the
                    // BalanceItemView at position 0 displays.
                    itemList.get(0).data = String.format("：￥%.2f元", user.getBalance());
                    if (adapter != null) adapter.notifyDataSetChanged();

                    // doUserAuth reads this stored auth type to choose which screen to open.
                    MyApplication.getCurrent().setAuthType(user.getAuthType());
                }
            }
        });
        task.execute(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Expects MyAccountActivity to return RESULT_OK with a data intent holding a "balance"
        // double. getDouble gives 0.0 when the key is missing.
        if (requestCode == REQUEST_MYACCOUNT) {
            if (resultCode == RESULT_OK) {
                Bundle b = data.getExtras();
                double balance = b.getDouble("balance");

                // Update balance.
                itemList.get(0).data = String.format("：￥%.2f元", balance);
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_CHANGEAVATAR) {
            if (resultCode == RESULT_OK) {
                // Reloads the avatar after ChangeAvatarActivity reports success.
                avatarImage.refresh();
            }
        }
    }

    private void checkVersion() {
        Tasks.CheckVersionTask task = new Tasks.CheckVersionTask(new Tasks.OnCheckVersionListener() {
            @Override
            public void onCheckComplete(final VersionInfo info) {
                // A null info means no newer release, so only a prompt is shown.
                if (info == null) {
                    MessageBox.prompt(UserMainActivity.this, "已是最新版本。");
                } else {
                    // Not cancelable, so the user must pick one of the two buttons. The negative
                    // one just closes the dialog.
                    AlertDialog dialog = new AlertDialog.Builder(UserMainActivity.this)
                            .setTitle("有新版本")
                            .setMessage(info.getDescription())
                            .setCancelable(false)
                            .setNegativeButton("暂不更新", null)
                            .setPositiveButton("下载更新", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // The download address is a fixed base plus the release file
                                    // path reported by the server.
                                    String apkUrl = "https://www.carapp.example/" + info.getReleaseFile();

                                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                    Uri uri = Uri.parse(apkUrl);
                                    DownloadManager.Request request = new DownloadManager.Request(uri);
                                    // The system DownloadManager runs the download outside this
                                    // activity, over mobile data or Wi-Fi, and lists it in the
                                    // downloads UI.
                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                                    request.setVisibleInDownloadsUi(true);
                                    dm.enqueue(request);
                                }
                            })
                            .create();
                    dialog.show();
                }
            }
        });
        task.execute(0);
    }

    private void doShare() {
        ShareSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelableOnTouchOutside(true)
                .setListener(new ShareSheet.ShareSheetListener() {
                    @Override
                    public void onShareClick(ShareSheet actionSheet, String kind) {
                        String title = "易买车";
                        String description = "易买车既能寻车又能销车，还有红包送，真是太好用了！";
                        String url = "http://www.carapp.example/index.jsp";
                        Bitmap bmp = BitmapFactory.decodeResource(UserMainActivity.this.getResources(), R.drawable.ic_launcher);

                        // "wechat" and "wxfriend" call WechatShare with 0 and 1 as its second
                        // argument. "qqfriend" goes through QQSnsShare. Every kind shares the same
                        // title, description, link and launcher icon.
                        if ("wechat".equals(kind)) {
                            WechatShare.share(UserMainActivity.this, 0, title, description, url, bmp);
                        }

                        if ("wxfriend".equals(kind)) {
                            WechatShare.share(UserMainActivity.this, 1, title, description, url, bmp);
                        } else if ("qqfriend".equals(kind)) {
                            // Only this QQ path reacts to completion: it shows a toast, then asks
                            // the server for a lottery.
                            QQSnsShare.share(UserMainActivity.this, title, description, url, "http://www.carapp.example/icon.png", new QQSnsShare.OnShareListener() {
                                @Override
                                public void onComplete(Object o) {
                                    Toast.makeText(UserMainActivity.this, "分享成功。", Toast.LENGTH_LONG).show();

                                    // A non-null lottery leads to a prompt whose button opens
                                    // LotteryActivity with the lottery attached. A null result
                                    // shows nothing.
                                    Tasks.GetLotteryTask task = new Tasks.GetLotteryTask(new Tasks.OnGetLotteryListener() {
                                        @Override
                                        public void onGetLotteryComplete(final Lottery lottery) {
                                            if (lottery != null) {
                                                MessageBox.prompt(UserMainActivity.this, "您获得了一次抽奖机会，试试手气吧。", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        Intent intent = new Intent();
                                                        intent.setClass(UserMainActivity.this, LotteryActivity.class);
                                                        intent.putExtra("lottery", lottery);
                                                        startActivity(intent);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    task.execute("share", "");
                                }
                            });
                        }
                    }

                    @Override
                    public void onDismiss(ShareSheet actionSheet, boolean isCancel) {
                    }
                }).show();
    }

    /**
     * MyAccountActivity is the only target opened for a result, so the new balance can flow back
     * through onActivityResult.
     */
    private void goActivity(Class clazz) {
        Intent intent = new Intent();
        intent.setClass(UserMainActivity.this, clazz);

        if (MyAccountActivity.class == clazz) {
            startActivityForResult(intent, REQUEST_MYACCOUNT);
        } else {
            startActivity(intent);
        }
    }

    private void doUserAuth() {
        // Auth type 0 sends the user to UserAuthActivity; any other value sends them to
        // UserAuthInfoActivity.
        if (MyApplication.getCurrent().getAuthType() == 0) {
            goActivity(UserAuthActivity.class);
        } else {
            goActivity(UserAuthInfoActivity.class);
        }
    }

    private void doUserCheckin() {
        Tasks.CheckinTask task = new Tasks.CheckinTask(new Tasks.OnCheckinListener() {
            @Override
            public void onCheckinComplete(Map<String,Object> result) {
                // The map must hold an Integer under "Result", or unboxing throws. Code 0 also
                // carries the new score under "Score". Codes 1 and 2 and negative codes each show
                // their own message, and other positive codes show nothing.
                int code = (Integer)result.get("Result");

                if (code == 0) {
                    MessageBox.prompt(UserMainActivity.this, "签到成功，奖励2积分。");

                    int score = (Integer) result.get("Score");
                    scoreText.setText(String.format(Score_Format, score));
                } else if (code == 1) {
                    MessageBox.prompt(UserMainActivity.this, "数据异常，请重新登录。");
                } else if (code == 2) {
                    MessageBox.prompt(UserMainActivity.this, "今天已经签到，明天再来吧。");
                } else if (code < 0) {
                    MessageBox.prompt(UserMainActivity.this, "签到失败，请稍后重试。");
                }
            }
        });

        task.execute(0);
    }

    /**
     * Row 0 is a new BalanceItemView on every call. The other rows reuse convertView through an
     * ItemHolder stored in its tag.
     */
    private class CustomAdapter extends ArrayAdapter<ListItem> {

        public CustomAdapter(Context context, int resource, List<ListItem> objects) {
            super(context, resource, objects);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep ListView from passing the balance view in as convertView for an
            // ordinary row.
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ListItem item = itemList.get(position);
            int itemType = getItemViewType(position);

            if (itemType == 0) {
                // Building the view anew on every call picks up the latest balance text after
                // notifyDataSetChanged.
                BalanceItemView view = new BalanceItemView(getContext());
                view.init(item.imgId,item.text, item.data);
                convertView = view;
            } else {
                // Inflates a fresh row when nothing can be reused or the given view carries no
                // holder, so the cast below always finds an ItemHolder.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_my_item, null);

                    ItemHolder holder = new ItemHolder();
                    holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    holder.textView = (TextView) convertView.findViewById(R.id.textView);
                    holder.indicatorImage = convertView.findViewById(R.id.indicatorImage);
                    convertView.setTag(holder);
                }

                ItemHolder holder = (ItemHolder) convertView.getTag();
                holder.imageView.setImageResource(item.imgId);
                holder.textView.setText(item.text);
            }

            return convertView;
        }

        private class ItemHolder {
            private ImageView imageView;
            private TextView textView;
            private View indicatorImage;
        }
    }

    /**
     * One list entry. clazz is the screen to open or null, func is the action key used when clazz
     * is null, and data is extra text that only the balance row displays.
     */
    private class ListItem {
        private int imgId;
        private String text;
        private Class clazz;
        private String func;
        private String data;

        /**
         * Leaves func and data null; the balance entry gets its data later from the fetch or from
         * the account result.
         */
        public ListItem(int imgId, String text, Class clazz) {
            this.imgId = imgId;
            this.text = text;
            this.clazz = clazz;
        }

        public ListItem(int imgId, String text, Class clazz, String func) {
            this.imgId = imgId;
            this.text = text;
            this.clazz = clazz;
            this.func = func;
        }
    }
}
