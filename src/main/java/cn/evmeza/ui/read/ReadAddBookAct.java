/*
 * Screen for adding a new book (name, word count, optional cover image) or editing the name and
 * word count of an existing one passed in the "bookInfo" intent extra. For a new book with a
 * chosen cover, add() starts the cover upload, and the broadcast that reports the result arrives
 * in onFeedback, which either calls addBook() or clears the cover JSON. addBook() runs the server
 * call on a background task and, on success, broadcasts a book-list refresh and closes the screen.
 * The cover file, cover JSON and call result are fields shared between dialog, activity-result,
 * broadcast and background-task callbacks.
 */
package cn.evmeza.ui.read;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.ImageInFolder;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.BehaviorLogBiz;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.BehaviorLogKey;
import cn.evmeza.model.BookInfo;
import cn.evmeza.model.User;
import cn.evmeza.model.WeiboCircleFile;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.home.action.QiNiuUpload;
import cn.evmeza.util.ui.image.SelectPictureUtil;

import com.allrun.common.StringUtility;

import java.io.File;

public class ReadAddBookAct extends BaseReceiverAct {
    private EditText edtReadAddBookName;
    private EditText edtReadAddBookWordNum;
    private Button m_back;
    /**
     * Null means add mode; non-null means edit mode. It is set only from the launching intent,
     * before init() runs.
     */
    private BookInfo bookInfo;
    /**
     * The cover chosen by camera or picker; null when none was chosen or the camera was cancelled.
     * It is uploaded only in add mode.
     */
    private File curCameraImage;
    /**
     * "[]" until a chosen cover is uploaded; then the uploaded picture's json.
     */
    private String corverJson = "[]";
    // 上传封面
    private QiNiuUpload niuUpload = new QiNiuUpload();
    private String handlerMsg;
    /**
     * Written by the background call and read in onPostExecute; it is reset to false before each
     * call, so an exception leaves it false.
     */
    private boolean addBookCallBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_add_book_act);
        // 封面上传用的凭证
        niuUpload.setContext(this);
        niuUpload.setToken();
        // Edit mode is entered only when the intent carries a "bookInfo" parcelable; otherwise the
        // screen adds a new book.
        Intent updateIt = getIntent();
        if (updateIt != null && updateIt.getParcelableExtra("bookInfo") != null) {
            bookInfo = (BookInfo) updateIt.getParcelableExtra("bookInfo");
        }
        // Must run after bookInfo is read, because init() prefills the fields from it.
        init();
    }

    private void init() {
        edtReadAddBookName = (EditText) findViewById(R.id.edt_read_add_book_name);
        edtReadAddBookWordNum = (EditText) findViewById(R.id.edt_read_add_book_word_num);
        m_back = (Button) findViewById(R.id.btn_back);
        m_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithAnim();
            }
        });
        // Edit mode relabels the button and title and prefills both fields, with the word count
        // converted to text.
        if (bookInfo != null) {
            ((Button) findViewById(R.id.btn_read_add_book_add)).setText("修改");
            ((TextView) findViewById(R.id.tv_read_book_review_title)).setText("修改图书");
            edtReadAddBookName.setText(bookInfo.getBookname());
            edtReadAddBookWordNum.setText(String.valueOf(bookInfo.getWord_number()));
        }
        // waitingView is assigned here, not declared in this class; add() and addBook() show it,
        // so it must be set first.
        waitingView = (WaitingView) findViewById(R.id.waiting_view);
    }

    /**
     * Public View-taking method, usable as a layout click handler. Item 0 takes a photo, whose
     * target file is kept in curCameraImage before the camera returns; item 1 picks one stored
     * picture.
     */
    public void frontCover(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(R.array.select_picture,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                curCameraImage = SelectPictureUtil
                                        .selectPicFromCamera(ReadAddBookAct.this);
                                break;
                            case 1:
                                SelectPictureUtil
                                        .selectOnePicFromSdCard(ReadAddBookAct.this);
                                break;
                        }
                    }
                });
        builder.create().show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Camera result: on success the photo in curCameraImage is handed to the media
            // scanner; a cancelled camera wrote no photo, so there is no cover.
            case 4765:
                if (RESULT_OK == resultCode) {
                    SelectPictureUtil.notifySystemScanOneFile(
                            ReadAddBookAct.this,
                            curCameraImage);
                } else {
                    curCameraImage = null;
                }
                break;
            case 4767:

                // Only this result code is read: the picked ImageInFolder's path becomes the cover
                // file, so camera and picked images share the same upload path in add().
                if (resultCode == 83921) {
                    ImageInFolder selectImg =
                            (ImageInFolder) data.getParcelableExtra(
                                    "selected_image_list"
                            );
                    curCameraImage = new File(selectImg.getPath());
                    curCameraImage.exists();
                }

                break;
        }
    }

    /**
     * Checks run in order: empty name, empty word count, then a word count above 2100000000. That
     * limit stays below the int maximum 2147483647 that Integer.valueOf in addBook() accepts. For
     * example, "2200000000" is rejected here, while "2100000000" passes.
     */
    public void add(View v) {
        if ("".equals(edtReadAddBookName.getText().toString())) {
            Toast.makeText(this, "请输入书名!", Toast.LENGTH_SHORT).show();
            edtReadAddBookName.setFocusable(true);
        } else if ("".equals(edtReadAddBookWordNum.getText().toString())) {
            Toast.makeText(this, "请输入字数!", Toast.LENGTH_SHORT).show();
            edtReadAddBookWordNum.setFocusable(true);
        }else if (Long.valueOf(edtReadAddBookWordNum.getText().toString()) > 2100000000){
            Toast.makeText(this, "输入数字大于限制字数(2100000000)!", Toast.LENGTH_SHORT).show();
            edtReadAddBookWordNum.setFocusable(true);
        } else if (bookInfo == null && curCameraImage != null) {
            // 先上传封面，上传完（upload.qiniu）再添加
            waitingView.show();
            // Only new books upload a cover; edits never do. The unique key names the uploaded
            // object, and the JSON built from key and type is stored in corverJson before the
            // upload, so the later addBook() sends it.
            WeiboCircleFile cover = new WeiboCircleFile();
            cover.setKey(StringUtility.getUniqueId());
            cover.setType(".jpg");
            cover.setJson();
            corverJson = "[" + cover.getJson() + "]";
            // The waiting view stays up; completion is reported by broadcast to onFeedback, which
            // then calls addBook().
            niuUpload.upload(cover.getKey(), curCameraImage.getAbsolutePath(), 1);
        } else {
            // Covers edits and new books without a cover. In both cases corverJson is "[]" unless
            // a previous upload set it.
            addBook();
        }
    }

    @Override
    protected void onFeedback(Intent intent) {
        super.onFeedback(intent);
        // Success continues to addBook(), which shows the waiting view again.
        if (intent.getAction().equals("evmeza.action.upload.qiniu")) {
            addBook();
        } else if (intent.getAction().equals("evmeza.action.upload.qiniu.ng")) {
            // 封面上传失败：不带这次的封面，界面可以再试
            corverJson = "[]";
            waitingView.hide();
        }
    }

    /**
     * Both server calls run off the UI thread. An update sends the book id, name and integer word
     * count. An add sends the default student id, the default org id, the name, the word count as
     * text, 0 and the cover JSON.
     */
    private void addBook() {
        waitingView.show();
        new EasyLocalTask<Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... params) {

                boolean coverFlag = false;
                addBookCallBack = false;
                try {
                    if (bookInfo != null) {
                        addBookCallBack = ReadBiz.UpdateBookList(
                                bookInfo.getBookId(),
                                edtReadAddBookName.getText().toString(),
                                Integer.valueOf(edtReadAddBookWordNum.getText().toString())
                        );
                    } else {
                        // Marks the add path, so the error log in the catch is limited to the
                        // update path.
                        coverFlag = true;
                        User user = App.getCurrentUser();
                        addBookCallBack = ReadBiz.AddBook(user.getDefaultStudent().getStudentId(),
                                user.getDefaultOrgId(),
                                edtReadAddBookName.getText().toString(),
                                edtReadAddBookWordNum.getText().toString(),
                                0,
                                corverJson
                        );
                    }

                } catch (final Exception e){
                    // The exception is swallowed; addBookCallBack keeps the value it held, false
                    // after the reset, so onPostExecute shows the failure toast.
                    e.printStackTrace();
                    if (!coverFlag) {
                        if (curCameraImage != null){
                            Log.e("======= ADD BOOK =======", "添加封面出错！！！！！");
                        }
                    }
                }
                return addBookCallBack;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);
                waitingView.hide();
                // Edit success copies the new name and word count into bookInfo, sends it with the
                // refresh broadcast and closes the screen. Add success records a behavior log,
                // broadcasts the refresh without extras and closes. Every other outcome, edit
                // failures included, shows the add-failed toast and keeps the screen open.
                if (bookInfo != null && addBookCallBack) {
                    Toast.makeText(ReadAddBookAct.this, "图书修改成功!", Toast.LENGTH_SHORT).show();
                    bookInfo.setBookname(edtReadAddBookName.getText().toString());
                    bookInfo.setShowWordCount(edtReadAddBookWordNum.getText().toString());
                    Intent updateSuccess = new Intent();
                    updateSuccess.putExtra("bookInfo", bookInfo);
                    updateSuccess.setAction("evmeza.action.refresh.booklist");
                    sendBroadcast(updateSuccess);
                    finishWithAnim();
                }else if(result == null){
                    Toast.makeText(ReadAddBookAct.this, "图书添加失败!", Toast.LENGTH_SHORT).show();
                }else if (addBookCallBack){
                    BehaviorLogBiz behaviorLogBiz = new BehaviorLogBiz();
                    behaviorLogBiz.behavi(ReadAddBookAct.this, App.getCurrentUser().getDefaultOrgId(), BehaviorLogKey.READ_ADD_BOKENAME);
                    Toast.makeText(ReadAddBookAct.this, "图书添加成功!", Toast.LENGTH_SHORT).show();
                    Intent addSuccess = new Intent();
                    addSuccess.setAction("evmeza.action.refresh.booklist");
                    sendBroadcast(addSuccess);
                    finishWithAnim();
                }else {
                    Toast.makeText(ReadAddBookAct.this, "图书添加失败!", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Any message shows handlerMsg as a short toast; no message type triggers anything else.
     */
    @SuppressLint("HandlerLeak")
    private Handler toastHandler = new Handler() {
        public void handleMessage(final Message msg) {
            Toast.makeText(ReadAddBookAct.this, handlerMsg, Toast.LENGTH_SHORT).show();
            switch (msg.what) {
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };
    /**
     * Public View-taking close, matching the back button listener set in init().
     */
    public void back(View v)
    {
        finishWithAnim();
    }
}
