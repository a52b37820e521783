/*
 * Runs the register, login and change-password flow that a caller launches with a type, an imsi,
 * and stored username and password bytes. For type 0 it shows a chooser dialog, for type 1 with
 * stored credentials it logs in automatically, and otherwise it shows the form. HttpGetRunnable
 * builds the request on a worker thread, downloads and parses the reply into ResultData, and sets
 * the activity result. It then posts a message to mHandler, which closes the waiting dialog, shows
 * the notification and finishes. mType and mIsFast must be final before a runnable is constructed,
 * because its constructor and run() read them.
 */
package com.crystal.pvza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

/**
 * The caller gets RESULT_OK with a ResultData byte array, remember, isFast and type. It gets
 * RESULT_FAILED on a server error or no reply, and RESULT_CANCELED on cancel.
 */
public class RegisterActivity extends Activity {
	private static final int MESSAGE_REGLOGBOX = 0;

	public static final int REGLOGTYPE_REG = 0;//Register
	public static final int REGLOGTYPE_LOG = 1;//Login
	public static final int REGLOGTYPE_CHG = 2;//Change login information
	/**
	 * Equal to RESULT_FIRST_USER, so the caller can tell it apart from RESULT_OK and
	 * RESULT_CANCELED.
	 */
	public static final int RESULT_FAILED = RESULT_FIRST_USER; //Failed

    private static final int Dialog_Register_Type = 0;

    /**
     * Stays -1 until GetData reads the intent, and the chooser dialog can later switch a register
     * request to login.
     */
    private int mType = -1;//0:register,1:login,2:change
    private String mImsi;
    private ResultData mResultData;
    /**
     * Both arrays hold GBK bytes, and every check treats a length of 0 or 1 as no stored value.
     */
    private byte[] mUserName; 
    private byte[] mPassword;
    /**
     * Stays 0 unless fast register is chosen, and is returned to the caller as isFast.
     */
    private int mIsFast;
    private Handler mHandler;
	private ProgressDialog mWaitingDialog;
	/**
	 * Set once a valid form starts a request, and cleared by the handler, so further taps do
	 * nothing while a reply is pending.
	 */
	private boolean mWaitingResult = false;	
	
	/**
	 * Not cancelable, so the user cannot dismiss it while the worker runs; only endWaitingDialog
	 * closes it.
	 */
	private void waitingDialog(String message)
	{
		mWaitingDialog = new ProgressDialog(this);
		mWaitingDialog.setMessage(message);
		mWaitingDialog.setIndeterminate(true);
		mWaitingDialog.setCancelable(false);
		mWaitingDialog.show();	
	}

	private void endWaitingDialog()
	{
		if(mWaitingDialog != null)
			mWaitingDialog.dismiss();
		mWaitingDialog = null;
	}
	/**
	 * Callers must put type, imsi, username and password into the extras, because later code reads
	 * the arrays' lengths without null checks.
	 */
	private void GetData()
	{
		Intent intent = getIntent();
 		Bundle bundle = intent.getExtras();
 		mType = bundle.getInt("type");
 		mImsi = bundle.getString("imsi");
 		mUserName = bundle.getByteArray("username");
 		mPassword = bundle.getByteArray("password");
 		try 
 		{
 			Log.d("reglog", "type:"+mType+" username:"+new String(mUserName,"gbk"));	
		} catch (UnsupportedEncodingException e) {e.printStackTrace();}		
	}
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		Window win = getWindow();
		// Both window changes run before setContentView, because requestWindowFeature must be
		// called before content is added.
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//去除通知栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
		
		setContentView(R.layout.reglog);
		
		GetData();
		SetMessageHandle();
		if(mType == REGLOGTYPE_REG)
		{
			//Choose the register type
			setVisible(false);
			showDialog(Dialog_Register_Type);
		}
		else if(mType == REGLOGTYPE_LOG&&
			mUserName.length>1&&mPassword.length>1)
		{
			//Auto login
			setVisible(false);
			// A null bundle works here because, with both stored arrays present, the LOG
			// constructor never reads the bundle.
			Thread t = new Thread(new HttpGetRunnable(null));
			t.start();
			waitingDialog("正在自动登陆...");
		}
		else
		{
			SetControls();
			SetButtonYes();
			SetButtonNo();
		}

    }
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dlg = null;
        switch (id) 
        {
            case Dialog_Register_Type:
            	// The item order matters, because onClick maps index 0 to login and 1 to fast
            	// register.
            	String[] select_items = {"用户登陆","快速注册"};
                dlg = new AlertDialog.Builder(this)
                .setTitle("选择注册方式")
                .setItems(select_items, new DialogInterface.OnClickListener() {	
                	public void onClick(DialogInterface dialog, int which) {
                		if(which ==0)
                		{
                			//Login
                			mType = REGLOGTYPE_LOG;
                			// mType is switched to LOG before SetControls and SetButtonYes, so
                			// they build the login layout.
                			setVisible(true);
                			SetControls();
                			SetButtonYes();
                			SetButtonNo();
                		}
                		else if(which ==1)
                		{
                			//Fast register
                			mIsFast = 1;
                			Thread t = new Thread(new HttpGetRunnable(null));
                			t.start();
                			waitingDialog("正在注册...请稍候");
                		}
                	}	
                })
                .create();
                // Back on the chooser returns RESULT_CANCELED and closes the activity.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
                	public void onCancel(DialogInterface arg0) {
						setResult(RESULT_CANCELED, getIntent());
						finish();
					}});

            break;
        }
        return dlg;
    }

	/**
	 * The length caps of 12 and 10 match the upper bounds that SetButtonYes checks for login.
	 */
	private void SetControls() {
		// set input filter
		InputFilter[] filters; 
		filters = new InputFilter[1]; 
		filters[0] = new InputFilter.LengthFilter(12); 
		EditText eT = (EditText)findViewById(R.id.EditTextUserName);
		eT.setFilters(filters);
		
		filters = new InputFilter[1]; 
		filters[0] = new InputFilter.LengthFilter(10); 
		eT = (EditText)findViewById(R.id.EditTextPassword);
		eT.setFilters(filters);

		filters = new InputFilter[1]; 
		filters[0] = new InputFilter.LengthFilter(10); 
		eT = (EditText)findViewById(R.id.EditTextPasswordConfirm);
		eT.setFilters(filters);
		
		// Login hides the confirm row and the sex choice; change mode relabels the first field to
		// hold the current password.
		if(mType == REGLOGTYPE_LOG)
		{
			LinearLayout ll = (LinearLayout)findViewById(R.id.LayoutPasswordConfirm);
			ll.setVisibility(View.GONE);
			
			RadioGroup rg = (RadioGroup)findViewById(R.id.RadioGroupSex);
			rg.setVisibility(View.GONE);
		}
		else if(mType == REGLOGTYPE_CHG)
		{
			TextView tv;
			tv = (TextView)findViewById(R.id.TextViewUserName);
			tv.setText("当前密码");
			tv = (TextView)findViewById(R.id.TextViewPassword);
			tv.setText("修改密码");
		}
	}
	private void SetButtonYes() {
		Button buttonYes = (Button)findViewById(R.id.ButtonYes);
		final EditText editTextUser = (EditText)findViewById(R.id.EditTextUserName);
		final EditText editTextPassword = (EditText)findViewById(R.id.EditTextPassword);
		if(mType == REGLOGTYPE_LOG)
		{
			buttonYes.setText("登陆");
			try {
				// A stored username is shown and locked, so the user only types the password.
				if(mUserName.length>1)
				{
					editTextUser.setText(new String(mUserName,"gbk"));
					editTextUser.setEnabled(false);
					editTextUser.clearFocus();
					editTextPassword.requestFocus();
				}
				if(mPassword.length>1)
					editTextPassword.setText(new String(mPassword,"gbk"));
			} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		}
		else if(mType == REGLOGTYPE_CHG)
		{
			buttonYes.setText("修改");
			try {
				// In change mode the first field shows the stored password, not the username.
				if(mPassword.length>1)
				{
					editTextUser.setText(new String(mPassword,"gbk"));
					editTextUser.setEnabled(false);
					editTextUser.clearFocus();
					editTextPassword.requestFocus();
				}
			} catch (UnsupportedEncodingException e) {e.printStackTrace();}
		}
		buttonYes.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) 
			{
				if(!mWaitingResult){
				String userName = editTextUser.getText().toString();
				String password = editTextPassword.getText().toString();
				EditText editTextPasswordConfirm = (EditText)findViewById(R.id.EditTextPasswordConfirm);
				String passwordConfirm = editTextPasswordConfirm.getText().toString();
				RadioGroup radioGroupSex = (RadioGroup)findViewById(R.id.RadioGroupSex);
				CheckBox checkBoxPassword = (CheckBox)findViewById(R.id.CheckBoxPassword);
				int rememberPassword;
				if(checkBoxPassword.isChecked())
					rememberPassword = 1;
				else
					rememberPassword = 0;
				
				// Login needs a 4–12 character name and a 4–10 character password. Change needs
				// both fields at 4–10, a matching confirm and a chosen sex. Any other mType falls
				// to the else branch.
				if(//check the information is valid or not
						(mType == REGLOGTYPE_LOG&&
								userName.length()>=4&&userName.length()<=12&&
								password.length()>=4&&password.length()<=10)||
						(mType == REGLOGTYPE_CHG&&
								userName.length()>=4&&userName.length()<=10&&
								password.length()>=4&&password.length()<=10&&
								passwordConfirm.length()>=4&&passwordConfirm.length()<=10&&
								passwordConfirm.compareTo(password)==0&&
								radioGroupSex.getCheckedRadioButtonId() != -1))
				{
					// Sex is 0 for RadioButton01, 1 for RadioButton02, and -1 when nothing is
					// checked, as in login where the group is hidden.
					int sex = -1;
					if(radioGroupSex.getCheckedRadioButtonId() == R.id.RadioButton01)
						sex = 0;
					else if(radioGroupSex.getCheckedRadioButtonId() == R.id.RadioButton02)
						sex = 1;
					
					Log.d("user name",userName);
					Log.d("sex",""+sex);
					Log.d("remember password",""+rememberPassword);
					Log.d("imsi",mImsi);
					
					// These keys are the ones the HttpGetRunnable constructor reads when it takes
					// values from the bundle.
					Bundle bundle = new Bundle();
					bundle.putString("uid", userName);
					bundle.putString("pwd", password);
					bundle.putInt("sex", sex);
					bundle.putInt("remember", rememberPassword);
					Thread t = new Thread(new HttpGetRunnable(bundle));
					t.start();
					
					//Waiting the server's information
					String msg = null;
					if(mType == REGLOGTYPE_REG)
						msg = "正在注册...请稍候";
					else if(mType == REGLOGTYPE_LOG)
						msg = "正在登陆...请稍候";
					else if(mType == REGLOGTYPE_CHG)
						msg = "正在完善注册信息...请稍候";
					if(msg!=null)
						waitingDialog(msg);
					mWaitingResult = true;
				}
				else
				{
					// Only the first failing rule is reported; if none matches, msg stays null and
					// no toast shows.
					String msg = null;
					if((userName.length()<4||userName.length()>12)&&mType==REGLOGTYPE_LOG)
						msg = "用户名应为4-12位字母、数字";
					else if((userName.length()<4||userName.length()>10)&&mType==REGLOGTYPE_CHG)
						msg = "密码应为4-10位字母、数字";
					else if(password.length()<4||password.length()>10)
						msg = "密码应为4-10位字母、数字";
					else if(mType!=REGLOGTYPE_LOG&&passwordConfirm.compareTo(password)!=0)
						msg = "2次密码输入不匹配";
					else if(mType!=REGLOGTYPE_LOG&&radioGroupSex.getCheckedRadioButtonId() == -1)
						msg = "还未选择性别";
					
					if(msg!=null)
					{
						Toast toast= Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT);
						toast.show();
					}
					
					
				}
				}
			}
		});
		
                	
	}
	private void SetButtonNo() {
		Button buttonNo = (Button)findViewById(R.id.ButtonNo);
		buttonNo.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				setResult(RESULT_CANCELED, getIntent());
				finish();				
			}
		});	
	}
	/**
	 * The Handler is created on the UI thread in onCreate, so handleMessage runs there. Any
	 * MESSAGE_REGLOGBOX ends the activity whatever the outcome, because the worker has already set
	 * the result.
	 */
	private void SetMessageHandle()
	{
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
				case MESSAGE_REGLOGBOX:
					endWaitingDialog();
					String str = msg.getData().getString("notification");
					if(str != null)
					{
						Toast toast= Toast.makeText(RegisterActivity.this, str, Toast.LENGTH_SHORT);
						toast.show();
					}
					mWaitingResult = false;
					finish();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	/**
	 * An inner class, so it reads and writes the activity's mType, mIsFast, stored credentials,
	 * mResultData and result.
	 */
	class HttpGetRunnable
	implements Runnable
	{
		int sex;
		int rememberPassword;
		String userName;
		String password;
		/**
		 * Stored values take priority over the bundle. In LOG mode, stored username bytes replace
		 * the typed name, and a stored password forces remember to 1. In CHG mode the username
		 * always comes from mUserName. Fast register reads nothing and sets remember to 1.
		 */
		public HttpGetRunnable(Bundle bundle)
		{
			if(mType==REGLOGTYPE_REG)
			{
				if(mIsFast==0)
				{
					userName=bundle.getString("uid");
					password=bundle.getString("pwd");
					sex=bundle.getInt("sex");
					rememberPassword=bundle.getInt("remember");					
				}
				else
					rememberPassword=1;
			}
			else if(mType==REGLOGTYPE_CHG)
			{
				try {
					userName = new String(mUserName,"gbk");
					password=bundle.getString("pwd");
					sex=bundle.getInt("sex");
					rememberPassword=bundle.getInt("remember");					
				}
				catch (UnsupportedEncodingException e) {e.printStackTrace();}
			}
			else if(mType==REGLOGTYPE_LOG)
			{
				try {
					if(mUserName.length>1)
						userName = new String(mUserName,"gbk");
					else
					{
						userName=bundle.getString("uid");
					}
					if(mPassword.length>1)
					{
						password = new String(mPassword,"gbk");
						rememberPassword=1;	
					}
					else
					{
						password=bundle.getString("pwd");
						rememberPassword=bundle.getInt("remember");	
					}
				} catch (UnsupportedEncodingException e) {e.printStackTrace();}				
			}
		}
		public void run() {
			//connect http server
			String url = null;
			// Each mode and mIsFast choose a different server script, and the user-supplied values
			// are URI-encoded.
			if(mType == REGLOGTYPE_REG)
			{
				if(mIsFast==0)
					url = "http://game-server.example/z_reg.php?uid="+Uri.encode(userName)+"&pwd="+Uri.encode(password)+"&sex="+sex+"&imsi="+mImsi+"&smsc=8613800755500";
				else
					url = "http://game-server.example/z_reg_k.php?imsi="+mImsi+"&smsc=8613800755500";
			}
			else if(mType == REGLOGTYPE_LOG)
			{
				//type 1: the user name is an 11-digit mobile number
				int flag=0;
				// Flag becomes 1 only for exactly 11 characters that are all digits. For example,
				// "13812345678" gives 1, "1381234567a" breaks out with 0, and other lengths stay
				// 0.
				int size=userName.length();
				if(size==11)
				{
					for(int i=0;i<size;i++) 
					{
						char ch=userName.charAt(i);
						if(ch>='0'&&ch<='9')
						{
							flag=1;
						}
						else
						{
							flag=0;
							break;
						}
					}	
				}
				url = "http://game-server.example/z_login.php?uid="+Uri.encode(userName)+"&pwd="+Uri.encode(password)+"&type="+flag; 
			}
			else if(mType == REGLOGTYPE_CHG){
				url = "http://game-server.example/z_edit.php?uid="+Uri.encode(userName)+"&pwd="+Uri.encode(password);
			}

			String notification = null;
			try {
				// The first response's Content-Length sizes the buffer. Each pass reopens the
				// connection with a Range header starting at the bytes already read, reads one
				// chunk, and loops until start reaches size. For example, with size 300 and a
				// first read of 120, the next request asks for "bytes=120-" and up to 180 bytes.
				URL url_t = new URL(url);
				byte[] b = null;
				int size = 0;
				int start = 0;
				while(true)
				{
					HttpURLConnection conn=(HttpURLConnection) url_t.openConnection();
					conn.setDoInput(true);
					conn.setRequestProperty("Range", "bytes=" + start + "-");
					conn.connect();
					if(size == 0)
					{
						size = conn.getContentLength();
						// A length of zero or less leaves b null, so the reply is treated as no
						// reply and gives the timeout notification.
						if(size>0)
							b = new byte[size];
						else
						{
							b=null;
							break;
						}
					}
				
					InputStream is = conn.getInputStream();
					int s = is.read(b,start,size-start);
					is.close();
					if(s < 0)
						throw new IOException("closed after "+start+" of "+size+" bytes");
					start += s;
					if(start < size)
					{
						continue;
					}
					break;
				}
				String content = null;
				String[] ss = null;
				if(b != null)
				{
					// The reply is decoded as GB2312; a first error value of "OK" means success,
					// and a null array counts as no reply.
					content = new String(b,"gb2312");
					ss = MyXMLParser.GetNode(content, "error");
				}
				if(ss != null && ss[0].compareTo("OK") ==0)
				{
					if(mType == REGLOGTYPE_REG)
						notification = "注册成功";
					else if(mType == REGLOGTYPE_LOG)
						notification = "登陆成功";
					else if(mType == REGLOGTYPE_CHG)
						notification = "修改成功";
					//parse the content
					String[] rankSizeString = MyXMLParser.GetNode(content,"rank");
					String[] msgCountString = MyXMLParser.GetNode(content,"msgnum");
					// The rank and msgnum values size the ResultData arrays that the loops below
					// fill.
					int rankCount = Integer.parseInt(rankSizeString[0]);
					int msgCount = Integer.parseInt(msgCountString[0]);
					mResultData = new ResultData(rankCount,msgCount);
					
					String[] str;
					str = MyXMLParser.GetNode(content,"uid");
					mResultData.uid = str[0];
					str = MyXMLParser.GetNode(content,"pwd");
					mResultData.pwd = str[0];
					str = MyXMLParser.GetNode(content,"mobile");
					mResultData.mobile = str[0];
					str = MyXMLParser.GetNode(content,"flag");
					mResultData.flag = Integer.parseInt(str[0]);
					str = MyXMLParser.GetNode(content,"ver");
					mResultData.ver = Integer.parseInt(str[0]);
					str = MyXMLParser.GetNode(content,"updateurl");
					mResultData.updateurl = str[0];
					
					for(int i=0;i<rankCount;i++)
					{
						// Each r_N node gives five values in order (index, uid, score, region,
						// updown), with N counting from 1.
						str = MyXMLParser.GetNode(content,"r_"+(i+1));
						mResultData.rank[i].index = Integer.parseInt(str[0]);
						mResultData.rank[i].uid = str[1];
						mResultData.rank[i].score = Integer.parseInt(str[2]);
						mResultData.rank[i].region = str[3];
						mResultData.rank[i].updown = Byte.parseByte(str[4]);
					}
					
					for(int i=0;i<msgCount;i++)
					{
						// Each msg_N node gives orientation, title, content, image URL and
						// hyperlink, in that order.
						str = MyXMLParser.GetNode(content,"msg_"+(i+1));
						mResultData.msg[i].orientation = Byte.parseByte(str[0]);
						mResultData.msg[i].title = str[1];
						mResultData.msg[i].content = str[2];
						mResultData.msg[i].imageUrl = str[3];
						mResultData.msg[i].hyperlink = str[4];
					}

					//Send back
					Bundle bundle = new Bundle();
					bundle.putByteArray("ResultData", mResultData.toByteArray());
					bundle.putInt("remember", rememberPassword);
					bundle.putInt("isFast", mIsFast);
					bundle.putInt("type", mType);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
				}
				else if(ss != null)
				{
					// The server's error text is shown to the user as the notification.
					notification = ss[0];
					setResult(RESULT_FAILED, getIntent());
				} 	
			} catch (ClientProtocolException e) {e.printStackTrace();
			} catch (IOException e) {e.printStackTrace();
			}				
			
			// A null notification covers IOException, an empty body and a reply without an error
			// node, and all of these return RESULT_FAILED.
			if(notification==null)
			{
				notification="网络超时，请稍后重试!";
				setResult(RESULT_FAILED, getIntent());
			}
			//Notify the UI thread
			Message msg = new Message();
			msg.what = MESSAGE_REGLOGBOX;
			Bundle b = new Bundle();
			b.putString("notification", notification);
			msg.setData(b);
			// Sending through mHandler moves the notification and finish() onto the UI thread.
			msg.setTarget(mHandler);			
			msg.sendToTarget();	
		}
	}
}
