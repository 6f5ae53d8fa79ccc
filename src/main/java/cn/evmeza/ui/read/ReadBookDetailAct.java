/*
 * Shows one book's details, fetched by id in the background, and lets the user add the book to
 * their shelf. onCreate reads the id from the intent and sizes the cover, then getBookDetail loads
 * the book into a shared field. When the load finishes, showBookDetail fills the views, or the add
 * button is disabled if it failed. addBook sends the book's id and type to the shelf; on success
 * it broadcasts the book-list refresh action that ReadBankTab handles, then closes.
 */
package cn.evmeza.ui.read;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.BookInfo;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ReadBookDetailAct extends BaseReceiverAct implements
		View.OnClickListener {

	/**
	 * Intent extra key for the book id; init reads the same key as a literal.
	 */
	public static final String BOOK_ID = "book_id";
	private int bookId;
	private int imageWidth;
	private int imageHeight;
	private WaitingView waitingView;
	private ImageView imBookIcon;
	private TextView tvBooKName;
	private TextView tvBookCode;
	private TextView tvBookAuthor;
	private TextView tvBookCategory;
	private TextView tvBookPublisher;
	private TextView tvBookVerson;
	private TextView tvBookWordCount;
	private TextView tvBookIntroduction;

	private Button btnAddBook;
	private Button btnBack;
	/**
	 * Written on the background thread by getBookDetail and read on the UI thread afterwards;
	 * stays null if the fetch failed.
	 */
	private BookInfo book;
	/**
	 * Result of the last shelf request, set in the background and read in onPostExecute.
	 */
	private boolean addFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_book_detail_act);
		init();
		getBookDetail();
	}

	private void init() {
		imBookIcon = (ImageView) findViewById(R.id.book_icon);
		tvBooKName = (TextView) findViewById(R.id.book_name);
		tvBookCode = (TextView) findViewById(R.id.book_id);// 书籍编号
		tvBookCategory = (TextView) findViewById(R.id.book_category);// 图书类别
		tvBookAuthor = (TextView) findViewById(R.id.book_author);
		tvBookPublisher = (TextView) findViewById(R.id.book_publisher);
		tvBookVerson = (TextView) findViewById(R.id.book_version);
		tvBookWordCount = (TextView) findViewById(R.id.book_wordcount);
		tvBookIntroduction = (TextView) findViewById(R.id.book_introduction);
		btnAddBook = (Button) findViewById(R.id.btn_addbook);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);

		btnAddBook.setOnClickListener(this);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		// 获取intent中值
		Intent intent = getIntent();
		// Without the extra, bookId keeps its default of 0 and that id is requested.
		if (intent.hasExtra("book_id")) {
			bookId = intent.getIntExtra("book_id", 0);
		}

		// Three covers fit across the screen after 60dp of margin. With a 1080 px screen and 180
		// px for the margin, width is (1080 - 180) / 3 = 300, and height adds 30 percent,
		// truncated: 300 + 90 = 390.
		imageWidth = (App.screenWidth - DensityUtil.dip2px(this, 60)) / 3;
		imageHeight = imageWidth + (int) (imageWidth * 0.3);
	}

	private void getBookDetail() {
		waitingView.show();
		new EasyLocalTask<Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Each listed exception is only printed, so any failure leaves book null and
					// onPostExecute shows the failure toast.
					book = ReadBiz.getBookInfo(bookId);
				} catch (BizFailure e) {
					e.printStackTrace();
				} catch (ZYException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				waitingView.hide();
				if (book == null) {// 获取图书详细信息失败
					Toast.makeText(ReadBookDetailAct.this, "获取信息失败！",
							Toast.LENGTH_LONG).show();
					// Adding needs a loaded book, since addBook reads its id and type.
					btnAddBook.setEnabled(false);
				} else {
					showBookDetail();// 显示图书的详细信息
					btnAddBook.setEnabled(true);
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finishWithAnim();
			break;
		case R.id.btn_addbook:
			addBook();
			break;
		}
	}

	@SuppressLint("UseSparseArrays")
	private void showBookDetail() {
		Map<Integer, String> category = new HashMap<Integer, String>();
		category = App.bookCa;
		
		// Each pass sets the same text, looked up in App.bookCa by the book's category key; with
		// no map, the category view is left as laid out.
		if (category != null) {
			for (int i=1;i<category.size()+1;i++) {
				tvBookCategory.setText(category.get(book.getCategory()));
			}
		}

		ViewGroup.LayoutParams para = imBookIcon.getLayoutParams();
		para.height = imageHeight;
		para.width = imageWidth;
		imBookIcon.setLayoutParams(para);
		// A cover URL is used only when the cover string is non-blank, is not the literal text
		// null or [], and a parsed cover object exists; otherwise the default drawable is set as
		// the background.
		if (book.getCover() != null && book.getCover().trim().length() > 0
				&& !book.getCover().trim().equals("null")
				&& !book.getCover().trim().equals("")
				&& !book.getCover().trim().equals("[]")
				&& book.getBookCover() != null) {
			ImageHolder.setThumbImage(imBookIcon, book.getBookCover()
					.getThumbMiddleUrl());
		} else {
			imBookIcon.setBackgroundResource(R.drawable.default_book_cover);
		}

		tvBooKName.setText("《" + book.getBookname() + "》");
		tvBookAuthor.setText(book.getAuthor());
		tvBookCode.setText(book.getBook_code());
		tvBookPublisher.setText(book.getPublisher());
		tvBookVerson.setText(book.getVersion());
		tvBookWordCount.setText(String.valueOf(book.getWord_number()));
		tvBookIntroduction.setText(book.getRemark());
	}

	@SuppressLint("ShowToast")
	private void addBook() {
		waitingView.show();
		new EasyLocalTask<Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Reads the book that getBookDetail loaded.
				addFlag = ReadBiz.addToBookShelf(book.getId(),
						book.getBook_type());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				waitingView.hide();
				super.onPostExecute(result);
				if (addFlag) {
					Toast.makeText(ReadBookDetailAct.this, "添加成功！",
							Toast.LENGTH_SHORT).show();
					// send broadcast
					Intent addSuccess = new Intent();
					// ReadBankTab reacts to this action by resetting its paging ids and reloading
					// its list.
					addSuccess.setAction("evmeza.action.refresh.booklist");
					sendBroadcast(addSuccess);
					finishWithAnim();
				} else {
					Toast.makeText(ReadBookDetailAct.this, "添加失败！",
							Toast.LENGTH_SHORT).show();
				}
			};
		}.execute();
	}

}
