/*
 * Runs a mobile recharge form: a prepaid/postpaid radio group swaps the operator list, a contact
 * picker fills the target number, and the recharge button validates input and then chains two
 * background requests. The first request fetches the account balance, using the "mobile" and
 * "account" extras of the hosting activity's intent. Only if the balance and amount pass the
 * limits does a second thread send the recharge request with the operator code, circle number and
 * amount. Each network result returns to the main thread through the private runOnUiThread helper,
 * and each result branch dismisses the shared progress dialog when its step runs.
 */
package com.ixrovia;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import info.hoang8f.widget.FButton;

public class MoviesFragment extends Fragment {
	/**
	 * Kept as a field rather than a local because onActivityResult writes the picked contact
	 * number into it.
	 */
	private EditText mobileField;	
	/**
	 * Shared progress dialog. It is shown before the balance request, and whichever result branch
	 * ends the flow dismisses it. It is made non-cancelable so back cannot hide it while requests
	 * run.
	 */
	ProgressDialog pd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView=inflater.inflate(R.layout.fragment_movies, container,false);
		pd=new ProgressDialog(getActivity());
		pd.setMessage("Laoding");
		pd.setCancelable(false);
		final Spinner operatorSpinner= (Spinner) rootView.findViewById(R.id.editText3);
		final Spinner circleSpinner=(Spinner)rootView.findViewById(R.id.editText5);
		final RadioGroup planGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup1);		
		// The operator spinner's position is later used as an index into the matching *_codes
		// array, so each display array and its codes array must keep the same order and length.
		planGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
	 {
	  @Override
	  public void onCheckedChanged(RadioGroup group, int checkedId)
	  {
	   // Switch the operator list between prepaid and postpaid
	   if(checkedId==R.id.radio0)
	   {
      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),R.array.operators_prepaid,android.R.layout.simple_spinner_item);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      operatorSpinner.setAdapter(adapter);
      adapter.notifyDataSetChanged();
	   }
	   else if(checkedId==R.id.radio1) {
       ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),R.array.operators_postpaid,android.R.layout.simple_spinner_item);
       adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       operatorSpinner.setAdapter(adapter);
       adapter.notifyDataSetChanged();
     }
	  }});
			// The asset font is loaded once here and applied to the four labels and both input
			// fields.
			Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/harabara.otf");
			TextView t1 = (TextView) rootView.findViewById(R.id.textView1);
		    TextView t2 = (TextView) rootView.findViewById(R.id.textView3);
		    TextView t3 = (TextView) rootView.findViewById(R.id.textView4);
		    TextView t4 = (TextView) rootView.findViewById(R.id.textView6);
		    WebView webView = (WebView) rootView.findViewById(R.id.minim);
		    webView.loadUrl("http://topup-site.example/recharge.html");
		    mobileField = (EditText) rootView.findViewById(R.id.editText1);
		    final EditText amountField = (EditText) rootView.findViewById(R.id.editText4);
		    final FButton rechButton=(FButton) rootView.findViewById(R.id.button1);
		    
		    t1.setTypeface(custom_font);
		    t2.setTypeface(custom_font);
		    t3.setTypeface(custom_font);
		    t4.setTypeface(custom_font);		
		    mobileField.setTypeface(custom_font);
		    amountField.setTypeface(custom_font);
		    
		    ImageView contactsButton=(ImageView)rootView.findViewById(R.id.imageView1);
			  contactsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
					// Request code 1 is passed, but onActivityResult ignores the code, so any OK
					// result arriving in this fragment is treated as a contact pick.
					startActivityForResult(intent, 1);
				}
			});
			  
			  rechButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Only the trimmed length is checked, not the characters, so any entry of
						// 10 or more characters passes and a 9-character entry is rejected.
						if(!mobileField.getText().toString().trim().equalsIgnoreCase("")&&mobileField.getText().toString().trim().length()>=10)
						{
							// The trimmed amount must have at least 2 characters, so "5" is
							// rejected here while "10" passes on to the balance check.
							if(!amountField.getText().toString().trim().equalsIgnoreCase("")&&amountField.getText().toString().trim().length()>=2){
								
								pd.show();
								new Thread(new Runnable() {
									// Held in the Runnable so the posted UI step can read the
									// balance; it stays null if the request throws.
									private String res;
									@Override
									public void run() {
										try {
											res = ConnectionUtil.getData(Constants.baseUrl+"get_bal.php?mobile="+URLEncoder.encode(getActivity().getIntent().getExtras().getString("mobile"))+"&acc_no="+URLEncoder.encode(getActivity().getIntent().getExtras().getString("account")));
										} catch (CustomException ce) {
											ce.printStackTrace();
											}
										if(res!=null)
										{
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
												try{
													// A non-numeric balance or amount throws here and
													// lands in the catch at the end of this step, which
													// dismisses the dialog.
													int bal=Integer.parseInt(res.trim());
													int rcAmount=Integer.parseInt( amountField.getText().toString());
													// Rejects when the balance is under 10 or below the
													// amount, then caps the amount at 30. Example: with
													// balance 25, amount 20 passes both checks; with
													// balance 50, amount 40 fails only the cap.
													if(bal<10||rcAmount>bal)
													{
														pd.dismiss();
														Toast.makeText(getActivity(), "Insufficient Balance", Toast.LENGTH_SHORT).show();														
													}
													else if(rcAmount>30)
													{
														pd.dismiss();
														Toast.makeText(getActivity(), "Maximum Recharge amount is Rs.30", Toast.LENGTH_SHORT).show();														
													}
													else
													{
														// The recharge request runs on its own thread
														// because this code is already on the main thread.
														new Thread(new Runnable() {
															@Override
															public void run() {
												try {
													// The operator code comes from the prepaid or
													// postpaid codes array, chosen by the checked radio
													// button and indexed by spinner position. The circle
													// is sent as a 1-based position, so the first item
													// becomes 1. The numbers and amount are URL-encoded.
													final String rechargeResponse = ConnectionUtil.getData(Constants.baseUrl+"recharge_history.php?mobile_no="+URLEncoder.encode(getActivity().getIntent().getExtras().getString("mobile"))+"&acc_no="+URLEncoder.encode(getActivity().getIntent().getExtras().getString("account"))+"&to_mobile="+URLEncoder.encode(mobileField.getText().toString().trim())+"&operator="+((planGroup.getCheckedRadioButtonId()==R.id.radio0)?((getResources().getStringArray(R.array.operators_prepaid_codes))[operatorSpinner.getSelectedItemPosition()]):((getResources().getStringArray(R.array.operators_postpaid_codes))[operatorSpinner.getSelectedItemPosition()])+"")+"&circle="+(circleSpinner.getSelectedItemPosition()+1)+"&recharge_amt="+URLEncoder.encode(amountField.getText().toString()));
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															pd.dismiss();
															System.out.println(rechargeResponse);
															// A null response still clears both fields, so the
															// user must re-enter them.
															if(rechargeResponse==null)
															{
																mobileField.setText("");
																amountField.setText("");
																Toast.makeText(getActivity(), "Recharge zero", Toast.LENGTH_SHORT).show();			
															}
															else if(rechargeResponse.trim().equalsIgnoreCase("1"))
															{
																mobileField.setText("");
																amountField.setText("");
																final Dialog d=new Dialog(getActivity());  
																d.requestWindowFeature(Window.FEATURE_NO_TITLE); 														
																d.setContentView(R.layout.recharge_success);										
																d.show();
																// Grows the icon from 10% to full size about its
																// centre over 500 ms, and setFillAfter keeps the
																// final size.
																ScaleAnimation animation=new ScaleAnimation(0.1f, 1, 0.1f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
																animation.setDuration(500);
																animation.setFillAfter(true);
																ImageView i=(ImageView)d.findViewById(R.id.imageView1);
																i.startAnimation(animation);
																Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/harabara.otf");
																TextView header = (TextView) d.findViewById(R.id.textView1);
															    TextView title = (TextView) d.findViewById(R.id.textView2);
															    TextView message = (TextView) d.findViewById(R.id.textView4);													
															    FButton done = (FButton) d.findViewById(R.id.succeed);
															    done.setTypeface(custom_font);
															    done.setOnClickListener(new View.OnClickListener() {
																	@Override
																	public void onClick(View v) {
																		d.dismiss();
																		// Closing the success dialog moves the action bar
																		// back to its first navigation item.
																		getActivity().getActionBar().setSelectedNavigationItem(0);
																	}
																});
															    header.setTypeface(custom_font);
															    title.setTypeface(custom_font);
															    message.setTypeface(custom_font);
															}								
														else
														{
															mobileField.setText("");
															amountField.setText("");																		
															Toast.makeText(getActivity(), "Recharge Failed", Toast.LENGTH_SHORT).show();			
														}
												
															}
													});
												} catch (CustomException ce) {
													ce.printStackTrace();
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															pd.dismiss();
															Toast.makeText(getActivity(), "Problem Occured", Toast.LENGTH_SHORT).show();
														}
													});
												}
												}
														}).start();
													}
												}
												catch(Exception ee)
												{
													pd.dismiss();
													Toast.makeText(getActivity(), "Problem Occured", Toast.LENGTH_SHORT).show();
												}
												}
												});															
											}
										else
										{
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													pd.dismiss();
													Toast.makeText(getActivity(), "Problem Occured", Toast.LENGTH_SHORT).show();
												}
											});
										}
										}
								}).start();
								
								
							}
							else
							{
								Toast.makeText(getActivity(), "Please enter valid amount greater than 20", Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(getActivity(), "Please enter valid 10 digit mobile number", Toast.LENGTH_SHORT).show();
						}
					}
				});
			  return rootView;
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	   {
	          // A cancelled pick returns here and leaves the number field unchanged.
	          if (resultCode != Activity.RESULT_OK) {
	        	  return;
	          }
	          Cursor cursor = null;
	          try {
				Uri uri = data.getData();
				cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
				// The moveToFirst result is not checked: with no row, the reads below throw and
				// the catch shows the "no number" toast.
				cursor.moveToFirst();
				int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
				// Dashes are stripped first, then every "+91" is removed. Example:
				// "+91-98765-43210" becomes "+919876543210" and then "9876543210".
				String phoneNo = cursor.getString(phoneIndex).replace("-", "");
				if(phoneNo.startsWith("+91"))
				{
					phoneNo = phoneNo.replace("+91", "");
				}
				mobileField.setText(phoneNo);
	          }
	          catch(Exception e)
	          {
	        	  Toast.makeText(getActivity().getApplicationContext(), "The contact doesn't have number. Please select another", Toast.LENGTH_SHORT).show();
	          }
	          finally {
	        	  // The cursor is closed even when the query or a read threw.
	        	  if (cursor != null) {
	        		  cursor.close();
	        	  }
	          }
	          super.onActivityResult(requestCode, resultCode, data);
	   } 

	// Runs the step on the UI thread, unless the user has left the screen while a request ran.
	private void runOnUiThread(Runnable step) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(step);
		}
	}

}
