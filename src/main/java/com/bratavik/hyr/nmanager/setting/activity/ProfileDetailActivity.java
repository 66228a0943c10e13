/*
 * Shows the logged-in user's profile (name, a phone field that cannot be edited, company and
 * verification status) and lets the user attach a card picture and a sign picture before
 * submitting. A picture comes from the camera, the gallery or a crop result, and indexOfCamera
 * decides which slot it fills. Submitting with no pictures posts the name and company through
 * requestHttp, and the reply on mHandler picks the next screen. Submitting with pictures hands the
 * fields and file paths to VerifyService, then opens the wait screen after one second. Slot flags,
 * paths and typed text are saved across recreation, and the preview bitmaps are kept on
 * HyrApplication.
 */
package com.bratavik.hyr.nmanager.setting.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.common.constant.Constants;
import com.bratavik.hyr.nmanager.common.utility.ImageUtil;
import com.bratavik.hyr.nmanager.common.utility.ThreadUtil;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.login.VerifyActivity;
import com.bratavik.hyr.nmanager.login.VerifyWaitActivity;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;
import com.bratavik.hyr.nmanager.main.entity.User;
import com.bratavik.hyr.nmanager.service.VerifyService;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileDetailActivity extends BaseActivity {
    private LinearLayout llPre, llNext;
    private TextView tvCurr, tvNext, tvStatus, tvVerify;
    private EditText etName, etPhone, etCompany;
    private LinearLayout llCard;
    private ImageView ivCard;
    private LinearLayout llSign;
    private ImageView ivSign;
    private ProgressBar pb;

    /**
     * Slot selector: 0 means the card slot and 1 means the sign slot. The click listeners set it
     * before the picker opens, and picture results read it later, so it is also saved in
     * onSaveInstanceState.
     */
    private int indexOfCamera = 0;

    /**
     * Local file paths that go to VerifyService; each stays null until a picture arrives for its
     * slot.
     */
    private String cardPath = null;
    private String signPath = null;

    /**
     * Whether each slot holds a picture; verify() uses these two flags to choose between the HTTP
     * path and the service path.
     */
    private boolean isCard = false;
    private boolean isSign = false;

    private User user = null;

    /**
     * Message codes shared by requestHttp calls, the worker thread and handleMessage, which
     * branches on msg.what.
     */
    private static final int INFO_SUCCESS = 0;
    private static final int INFO_FAILED = 1;
    private static final int VERIFY_SUCCESS = 2;
    private static final int VERIFY_FAILED = 3;
    private static final int PIC_TAKE_SUCCESS = 4;
    private static final int PIC_CHOOSE_SUCCESS = 5;
    /**
     * Scaled preview built on the worker thread and passed to the UI thread through
     * PIC_TAKE_SUCCESS; onDestroy recycles it.
     */
    private Bitmap sBitmap = null;

    /**
     * Built during field initialisation, so it is bound to the thread that constructs the
     * activity, the main thread; handleMessage can therefore touch views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only a non-zero code has a visible effect here: its message is shown as a toast.
            if (msg.what == INFO_SUCCESS) {
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code != 0) {
                        String message = jsonObject.getString("message");
                        showToast(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == INFO_FAILED) {
                String response = msg.getData().getString("response");
            } else if (msg.what == VERIFY_SUCCESS) {
                // The progress bar is hidden before parsing, so it disappears on success, server
                // error and parse failure alike.
                pb.setVisibility(View.GONE);
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // Code 0 carries the updated user as JSON under "data", and UserUtil stores it
                    // before the next screen is chosen.
                    if (code == 0) {
                        User user = new Gson().fromJson(jsonObject.getString("data"), User.class);
                        if (user != null) {
                            UserUtil.setUser(mContext, user);
                        }

                        // Status routing: 1 and 4 open VerifyActivity, 2 opens VerifyWaitActivity
                        // and 3 opens MainActivity, then this screen finishes.
                        int status = user.getProduct().getStatus();

                        Intent intent = new Intent();
                        // If the target activity is already in the back stack, the activities
                        // above it are removed instead of a second copy being stacked.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (status == 1) {
                            intent.setClass(mContext, VerifyActivity.class);
                        } else if (status == 2) {
                            intent.setClass(mContext, VerifyWaitActivity.class);
                        } else if (status == 3) {
                            intent.setClass(mContext, MainActivity.class);
                        } else if (status == 4) {
                            intent.setClass(mContext, VerifyActivity.class);
                        }
                        startActivity(intent);
                        finish();
                    } else {
                        // The verify button was made unclickable on submit, so it must be
                        // re-enabled here or the user could not retry.
                        tvVerify.setClickable(true);
                        String message = jsonObject.getString("message");

                        showToast(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A malformed reply also re-enables the button, so the user can resubmit.
                    tvVerify.setClickable(true);
                }
            } else if (msg.what == VERIFY_FAILED) {
                pb.setVisibility(View.GONE);
                tvVerify.setClickable(true);
            } else if (msg.what == PIC_TAKE_SUCCESS) {
                if (indexOfCamera == 0) {
                    ivCard.setImageBitmap(sBitmap);
                    // Fixed file name: the worker saved the full-size picture under this same
                    // name.
                    cardPath = Constants.APP_IMAGE_PATH + "business_card.jpg";
                    isCard = true;
                } else {
                    ivSign.setImageBitmap(sBitmap);
                    signPath = Constants.APP_IMAGE_PATH + "signboard.jpg";
                    isSign = true;
                }
                pb.setVisibility(View.GONE);
                // Turns the inputs back on; onActivityResult case 0 disabled them while the worker
                // ran.
                setEnable(true);
            } else if (msg.what == PIC_CHOOSE_SUCCESS) {

            }
        };

    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_detail);
        getWindow().setBackgroundDrawable(null);
        setHandler(mHandler);
        initView();

        // A non-null bundle means the activity was recreated, for example on rotation, so typed
        // text and picked slots come from the bundle rather than being reloaded from the stored
        // user.
        if (savedInstanceState != null) {
            restore(savedInstanceState);
        } else {
            initData();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones restore() reads back.
        outState.putInt("indexOfCamera", indexOfCamera);
        outState.putString("signPath", signPath);
        outState.putString("cardPath", cardPath);
        outState.putBoolean("isCard", isCard);
        outState.putBoolean("isSign", isSign);

        outState.putString("name", etName.getText().toString().trim());
        outState.putString("phone", etPhone.getText().toString().trim());
        outState.putString("company", etCompany.getText().toString().trim());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sBitmap != null) {
            sBitmap.recycle();
        }
        // Clears the application-level preview holders; restore() checks for null and simply skips
        // a missing preview.
        HyrApplication.setCard(null);
        HyrApplication.setSign(null);
    }

    private void initData() {
        // setView reads the stored user, so without a login the screen shows a message and closes
        // instead.
        boolean isLogined = UserUtil.isLogin(mContext);
        if (isLogined) {
            setView();
        } else {
            showLong("无法获取用户信息");
            finish();
        }
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.profile_detail_title);
        tvNext = (TextView) findViewById(R.id.tv_title_next);
        tvNext.setText(R.string.profile_detail_verify);
        tvNext.setVisibility(View.GONE);
        llNext = (LinearLayout) findViewById(R.id.ll_title_next);
        llNext.setVisibility(View.GONE);

        pb = (ProgressBar) findViewById(R.id.pb);
        tvStatus = (TextView) findViewById(R.id.tv_detail_status);
        etName = (EditText) findViewById(R.id.et_detail_name);
        etPhone = (EditText) findViewById(R.id.et_detail_phone);
        // Phone stays read-only for the whole life of the screen; setEnable never touches it, but
        // validate still requires it.
        etPhone.setEnabled(false);
        etCompany = (EditText) findViewById(R.id.et_detail_company);
        llCard = (LinearLayout) findViewById(R.id.ll_detail_card);
        llCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                indexOfCamera = 0;
                // The path and flag are set only when a picture arrives, so a cancelled pick
                // keeps the earlier choice.
                HyrApplication.setCard(null);
                showPicturePicker(mContext, false);
            }
        });
        ivCard = (ImageView) findViewById(R.id.iv_detail_card);

        llSign = (LinearLayout) findViewById(R.id.ll_detail_sign);
        llSign.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern as the card slot: select slot 1, drop the held sign preview, open
                // the picker.
                indexOfCamera = 1;
                HyrApplication.setSign(null);
                showPicturePicker(mContext, false);
            }
        });
        ivSign = (ImageView) findViewById(R.id.iv_detail_sign);
        tvVerify = (TextView) findViewById(R.id.tv_detail_verify);
        tvVerify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validation runs first; only a passing form disables the button, which
                // handleMessage re-enables on failure.
                if (validate()) {
                    pb.setVisibility(View.VISIBLE);
                    tvVerify.setClickable(false);
                    verify();
                }
            }
        });
    }

    private void setView() {
        user = UserUtil.getUser(this);
        // Status 3 shows the profile_detail_verify text; any other status shows
        // profile_detail_unverified.
        if (user.getProduct().getStatus() == 3) {
            tvStatus.setText(getString(R.string.profile_detail_verify));
        } else {
            tvStatus.setText(getString(R.string.profile_detail_unverified));
        }
        etName.setText(user.getRealname());
        // Places the cursor after the existing text so typing appends to it.
        etName.setSelection(etName.length());
        etPhone.setText(user.getPhone());
        etPhone.setSelection(etPhone.length());
        etCompany.setText(user.getOrgan().getName());
        etCompany.setSelection(etCompany.length());
    }

    /**
     * Locks or unlocks name, company and both picture slots together while a captured picture is
     * being processed.
     */
    private void setEnable(boolean flag) {
        etName.setEnabled(flag);
        etCompany.setEnabled(flag);
        llCard.setEnabled(flag);
        llSign.setEnabled(flag);
    }

    /**
     * Same status display as setView, but the field values come from the saved bundle. A preview
     * is shown only when its flag says a picture was chosen and HyrApplication still holds the
     * bitmap.
     */
    private void restore(Bundle savedInstanceState) {
        user = UserUtil.getUser(this);
        if (user.getProduct().getStatus() == 3) {
            tvStatus.setText(getString(R.string.profile_detail_verify));
        } else {
            tvStatus.setText(getString(R.string.profile_detail_unverified));
        }
        indexOfCamera = savedInstanceState.getInt("indexOfCamera");
        signPath = savedInstanceState.getString("signPath");
        cardPath = savedInstanceState.getString("cardPath");
        isCard = savedInstanceState.getBoolean("isCard");
        isSign = savedInstanceState.getBoolean("isSign");
        if (isCard) {
            Bitmap bitmap = HyrApplication.getCard();
            if (bitmap != null) {
                ivCard.setImageBitmap(bitmap);
            }
        }
        if (isSign) {
            Bitmap bitmap = HyrApplication.getSign();
            if (bitmap != null) {
                ivSign.setImageBitmap(bitmap);
            }
        }

        etName.setText(savedInstanceState.getString("name"));
        etName.setSelection(etName.length());
        etPhone.setText(savedInstanceState.getString("phone"));
        etPhone.setSelection(etPhone.length());
        etCompany.setText(savedInstanceState.getString("company"));
        etCompany.setSelection(etCompany.length());
    }

    private void verify() {
        // With no pictures, a plain profile edit goes out with required_upload "0"; the reply
        // arrives as VERIFY_SUCCESS or VERIFY_FAILED.
        if (!isCard && !isSign) { // 不提交名片和招牌信息
            Map<String, String> params = new HashMap<String, String>();
            params.put("nickname", etName.getText().toString().trim());
            params.put("company_name", etCompany.getText().toString().trim());
            params.put("required_upload", "0");
            requestHttp("hyr.mobile.userDoEditOwnerCargoProfile", params, false, null, VERIFY_SUCCESS, VERIFY_FAILED);
        } else {
            // With at least one picture, the upload is left to VerifyService, and this screen does
            // not wait for its outcome.
            Bundle bundle = new Bundle();
            bundle.putBoolean("isCard", isCard);
            bundle.putBoolean("isSign", isSign);
            bundle.putString("cardPath", cardPath);
            bundle.putString("signPath", signPath);
            bundle.putString("nickname", etName.getText().toString().trim());
            bundle.putString("company_name", etCompany.getText().toString().trim());
            toService(bundle);

            // Posted on mHandler so it runs on the main thread after 1000 ms; it marks the stored
            // user as status 2 locally and moves to the wait screen.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    pb.setVisibility(View.GONE);
                    UserUtil.setStatus(mContext, 2); // 设置用户状态为等待审核
                    Intent intent = new Intent(mContext, VerifyWaitActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }, 1000);
        }
    }

    /**
     * Name is checked before phone; the first empty one shows a toast and blocks submit, while
     * company may be empty.
     */
    private boolean validate() {
        boolean result = false;
        if (isEmpty(etName.getText().toString().trim())) {
            showToast("姓名不能为空");
        } else if (isEmpty(etPhone.getText().toString().trim())) {
            showToast("手机号不能为空");
        } else {
            result = true;
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, so the slot keeps its earlier picture and
        // path.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            // Reads the fixed file image.jpg from the app image folder. Decoding and saving run on
            // a ThreadUtil worker with the inputs disabled until PIC_TAKE_SUCCESS arrives.
            case 0:
                pb.setVisibility(View.VISIBLE);
                setEnable(false);
                ThreadUtil.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = BitmapFactory.decodeFile(Constants.APP_IMAGE_PATH + "image.jpg");
                        // The preview is scaled to 1/20 of each side, so 4000x3000 becomes
                        // 200x150. The full-size bitmap is then saved under the slot's file name,
                        // which PIC_TAKE_SUCCESS records as the slot's path.
                        sBitmap = ImageUtil.zoomBitmap(bitmap, bitmap.getWidth() / 20, bitmap.getHeight() / 20);

                        String fileName = indexOfCamera == 0 ? "business_card.jpg" : "signboard.jpg";
                        ImageUtil.savePhotoToSDCard(bitmap, Constants.APP_IMAGE_PATH, fileName);

                        mHandler.sendEmptyMessage(PIC_TAKE_SUCCESS);
                    }
                });
                break;
            // The picture is decoded from the returned URI on the main thread and scaled to 1/20
            // per side, for example 3000x2000 to 150x100. The upload path is the URI's file path,
            // so the service sends the full picture rather than the preview.
            case 1: {
                ContentResolver resolver = getContentResolver();
                Uri originalUri = data.getData();
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, originalUri);

                    if (bitmap != null) {
                        Bitmap sBitmap = ImageUtil.zoomBitmap(bitmap, bitmap.getWidth() / 20, bitmap.getHeight() / 20);
                        bitmap.recycle();

                        if (indexOfCamera == 0) {
                            ivCard.setImageBitmap(sBitmap);
                            cardPath = uriToRealPath(originalUri);
                            isCard = true;
                        } else {
                            ivSign.setImageBitmap(sBitmap);
                            signPath = uriToRealPath(originalUri);
                            isSign = true;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }

            // Without an intent, the URI is rebuilt from the file name stored under "tempName" in
            // the "temp" preferences. The image is then sent to a 400x400 crop whose result
            // returns with request code 3.
            case 2:
                Uri selectedUri;
                if (data != null) {
                    selectedUri = data.getData();
                } else {
                    SharedPreferences sp = getSharedPreferences("temp", MODE_MULTI_PROCESS);
                    String tempName = sp.getString("tempName", "");
                    selectedUri = Uri.fromFile(new File(Constants.APP_IMAGE_PATH, tempName));
                }
                cropImage(selectedUri, 400, 400, 3);

                break;
            // Takes the cropped picture from the returned URI's file path, or else from the "data"
            // extra. Only the slot's preview changes here; cardPath, signPath and both flags keep
            // their earlier values.
            case 3: {
                Bitmap photo = null;
                Uri uri = data.getData();
                if (uri != null) {
                    photo = BitmapFactory.decodeFile(uri.getPath());
                }
                if (photo == null) {
                    Bundle extra = data.getExtras();
                    if (extra != null) {
                        photo = (Bitmap) extra.get("data");
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                    }
                }
                if (indexOfCamera == 0) {
                    ivCard.setImageBitmap(photo);
                } else {
                    ivSign.setImageBitmap(photo);
                }
                break;
            }

            default:
                break;
            }
        }
    }

    /**
     * Returns the MediaStore DATA column of the first row for the URI and closes the cursor.
     * loadInBackground runs the query on the calling thread.
     */
    private String uriToRealPath(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(mContext, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        // Throws IllegalArgumentException if the query result has no DATA column.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        // Only the first row is read; this assumes the URI names a single image.
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * The bundle's keys (isCard, isSign, cardPath, signPath, nickname, company_name) become the
     * intent extras VerifyService receives.
     */
    private void toService(Bundle bundle) {
        Intent intent = new Intent(mContext, VerifyService.class);
        intent.putExtras(bundle);
        startService(intent);
    }

}
