package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
	
	public final   static int kEndActionUnknown = 0;  /**< Unkown action. */
    public final   static int kEndActionNext = 1;  /**< Goto next one. */
    public final   static int kEndActionReturn = 3;   /**< Return key. */
    
    private static final int kTextVerticalAlignmentTop = 0;
    private static final int kTextVerticalAlignmentCenter = 1;
    private static final int kTextVerticalAlignmentBottom = 2;
    
    private static final int kTextHorizontalAlignmentLeft = 0;
    private static final int kTextHorizontalAlignmentCenter = 1;
    private static final int kTextHorizontalAlignmentRight = 2;
    
    private final int kEditBoxInputModeAny = 0;                           ///< The user can enter any text, including line breaks.
    private final int kEditBoxInputModeEmailAddr = 1;                     ///< The user can enter an email address.
    private final int kEditBoxInputModeNumeric = 2;                       ///< The user can enter an integer.
    private final int kEditBoxInputModePhoneNumber = 3;                   ///< The user can enter a phone number.
    private final int kEditBoxInputModeUrl = 4;                           ///< The user can enter a URL.
    private final int kEditBoxInputModeDecimal = 5;                       ///< The user can enter a real number.
    private final int kEditBoxInputModeSingleLine = 6;                    ///< The user can enter anything except line breaks.

    private final int kEditBoxInputFlagPassword = 0;                      ///< Indicates that the text entered is confidential data that should be obscured whenever possible.
    private final int kEditBoxInputFlagSensitive = 1;                     ///< Indicates that the text entered is sensitive data that the implementation must never store into a dictionary or table for use in predictive, auto-completing, or other accelerated input schemes. A credit card number is an example of sensitive data.
    private final int kEditBoxInputFlagInitialCapsWord = 2;               ///< This flag is a hint to the implementation that during text editing, the initial letter of each word should be capitalized.
    private final int kEditBoxInputFlagInitialCapsSentence = 3;           ///< This flag is a hint to the implementation that during text editing, the initial letter of each sentence should be capitalized.
    private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;      ///< Capitalize all characters automatically.
    private final int kEditBoxInputFlagLowercaseAllCharacters = 5;        ///< Use lower case characters.
    
	private final int kKeyboardReturnTypeDefault = 0;
	private final int kKeyboardReturnTypeDone = 1;
	private final int kKeyboardReturnTypeSend = 2;
	private final int kKeyboardReturnTypeSearch = 3;
	private final int kKeyboardReturnTypeGo = 4; 
	private final int kKeyboardReturnTypeNext = 5;
    
    private CharSequence temp;//监听前的字符串
    private int editEnd;//光标结束位置
    
    private Drawable left;
    private Drawable right;
    int endAction;
    private boolean hasFocus=false;
    
	private float mScaleX;
	
	private int mInputModeConstraints;
	private int mInputFlagConstraints;
	private int mMaxLength;
	private int xUp=0;
	
	// Limits input by width: characters below 0x80 count as one, others as two.
	private InputFilter filter = new InputFilter(){
		@Override
		public CharSequence filter(CharSequence source, int start,
				int end, Spanned dest, int dstart, int dend) {
			int length = 0;
			int counted = 0;
			// Counts the width of the text kept outside the edit. An ASCII char costs one and any
			// other char costs two, so with mMaxLength 4 the text "ab中" already counts 4. The loop
			// stops as soon as the count passes the limit.
			for(int i=0; length <= mMaxLength && i < dest.length(); i++) {
				if(dest.charAt(i) < 0x80) {
					++ length;
				}
				else {
					length += 2;
				}
				++ counted;
			}
			// The existing text alone is over the limit, so a shortened copy of dest is returned
			// instead of source.
			if(length > mMaxLength) {
				return dest.subSequence(0, counted - 1);
			}
			counted = 0;
			// The count carries on from the width of dest, so the new text only gets the space
			// that is left. With mMaxLength 4 and a dest of "abc", a source of "de" counts 4 and
			// then 5, so only "d" is kept.
			for(int i = 0; length <= mMaxLength && i < source.length(); i++) {
				if(source.charAt(i) < 0x80) {
					length ++;
				}
				else {
					length += 2;
				}
				++ counted;
			}
			// The char that pushed the count over the limit is dropped. If everything fits, the
			// whole source is kept.
			return source.subSequence(0, length > mMaxLength ? counted - 1 : counted);
		}
	};
	
	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {

		this(context, attrs, android.R.attr.editTextStyle);
	}
	public ClearEditText(Context context, AttributeSet attrs,
							   int defStyle) {
		
		super(context, attrs, defStyle);
		initWidgets();
	}
	private void initWidgets() {
		try{
			// Index 0 of the compound drawables is left and index 2 is right. The right one is
			// held back and only shown once there is text.
			left=getCompoundDrawables()[0];
			right=getCompoundDrawables()[2];
			initDatas();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
   /**
    * 过滤字符
    * @param str
    * @return string
    * @throws PatternSyntaxException
    */
	public static String stringFilter(String str)throws PatternSyntaxException {
		// 清除掉所有特殊字符
		String regEx="[/\\:*?<>|\"\n\t]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("");
	}
	
	private void initDatas() {
		try{
		    // Starts with only the left drawable, so the clear icon stays hidden until text is
		    // entered.
		    setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
		    addListeners();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

    private void addListeners() {
    	try{
		    setOnFocusChangeListener(this);
		    addTextChangedListener(this);
	    }catch(Exception ex){
	    ex.printStackTrace();
	    }
	}
    
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {

		// Kept for afterTextChanged, which measures it against mMaxLength.
		temp = s;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// The clear icon is shown or hidden only while the view has focus. With no focus, the
		// drawables are left as they are.
		if (hasFocus) {
			if (TextUtils.isEmpty(s)) {
				setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
			} else {
			    // The right drawable is read lazily if none was set when the view was built.
			    if(right==null){
			    	right=getCompoundDrawables()[2];
			    }
                setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);
				
			}
		}
	}
	 @Override
		public boolean onTouchEvent(MotionEvent event) {
		 try{
				if (event.getAction() == MotionEvent.ACTION_UP) {
					    xUp=(int)event.getX();
						// A release whose x falls inside the right compound padding, which is
						// where the clear icon sits, empties the text and hides the icon.
						if ((getWidth() - xUp  <= getCompoundPaddingRight())) 
						{
							if(!TextUtils.isEmpty( getText().toString()))
							{setText("");
							setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
							}
						}
					}
			 }
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				// The event is still passed to EditText, so the cursor and focus keep working
				// after a clear.
				return super.onTouchEvent(event);
			 
	 }
	   @Override
	   public void afterTextChanged(Editable s) {
		 
		    // A max length of 0 means no limit, and the listener is never removed or put back.
		    if(mMaxLength==0) return;
	        int num=0;
	        int selEndIndex = 0;
	        editEnd = getSelectionEnd();//获取光标结束的位置
	        // The listener is removed first because s.delete and setSelection would call
	        // afterTextChanged again and loop. It is added back at the end, and that step must
	        // stay paired with this one.
	        removeTextChangedListener(this); //在改变长度与光标位置的过程中，再触发afterTextChanged会出现死循环，所以之前要remove，之后又要加Listener
	        // temp is the sequence given to beforeTextChanged and is measured here under the same
	        // width rule as the filter: one for ASCII, two for any other char. The text after the
	        // cursor stays, so it is counted first, and the text before the cursor is walked.
	        for(int i=editEnd;i<temp.length();i++){
	        	num+=temp.charAt(i)<0x80?1:2;
	        }
	        for(int i=0;num<=mMaxLength&&i<editEnd;i++){
	        	if(temp.charAt(i)<0x80)
	        	num++;
	        	else{
	        		num=num+2;
	        	}
	        	selEndIndex=i+1;
	        	
	        }
	        if (num > mMaxLength && selEndIndex > 0) {//如果字符个数大于最大值的话
	        	// The char that pushed num over mMaxLength is not counted in the kept prefix.
	        	selEndIndex--;
	        }
	        // Deletes from the end of the allowed prefix up to the cursor.
	        if(selEndIndex<=editEnd)
	        s.delete(selEndIndex,editEnd);
	        // The cursor stays where the kept text before it ends.
	        setSelection(selEndIndex);
	        addTextChangedListener(this);
	    }

	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
	    	try{
		    this.hasFocus = hasFocus;
	    	}catch(Exception ex){
	    		ex.printStackTrace();
	    	}
	    }
	    /**
 	   * set the return key type.
 	   *
 	   * @param   returnType  The key return type, one of the kKeyboardReturnType values.
 	   */
	public void setReturnType(int returnType) {
		
		switch(returnType){
		case kKeyboardReturnTypeNext:
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
			break;
		case kKeyboardReturnTypeGo:
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
			break;
		case kKeyboardReturnTypeDone:
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			break;
		case kKeyboardReturnTypeSearch:
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
			break;
		case kKeyboardReturnTypeSend:
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
			break;
		case kKeyboardReturnTypeDefault:
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
			break;
		// Any unknown return type falls back to no IME action.
		default:
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
			break;
		}
	}
	public void setMaxLength(int maxLength) {
		mMaxLength = maxLength;
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		 case KeyEvent.KEYCODE_BACK:
		 {
			 // Back moves focus to the GL view instead of its default handling. This assumes the
			 // context is a Cocos2dxActivity, and the event is consumed by returning true.
			 Cocos2dxGLSurfaceView view=((Cocos2dxActivity)this.getContext()).getGLSurfaceView();
			 view.requestFocus();
		 }return true;
		 }
		return super.onKeyDown(keyCode, event);
	}
	public void setTextHorizontalAlignment (int alignment ){
		// An earlier horizontal setting is cleared first; the vertical bits stay.
		int grav = getGravity() & ~Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
		switch (alignment) {
		 case kTextHorizontalAlignmentLeft:
			 grav |= Gravity.LEFT;
			 break;
		 case kTextHorizontalAlignmentCenter:
			 grav |= Gravity.CENTER;
			 break;
		 case kTextHorizontalAlignmentRight:
			 grav |= Gravity.RIGHT;
			 break;
		 default:
			 grav |= Gravity.LEFT;
			 break;
		}
		 setGravity(grav);
	}

	public void setTextVerticalAlignment (int verticalAlignment){
		// In the same way, an earlier vertical setting is cleared first.
		int grav = getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK;
		switch (verticalAlignment) {
		 case kTextVerticalAlignmentTop:
			 grav |= Gravity.TOP;
			 break;
		 case kTextVerticalAlignmentCenter:
			 grav |= Gravity.CENTER_VERTICAL;
			 break;
		 case kTextVerticalAlignmentBottom:
			 grav |= Gravity.BOTTOM;
			 break;
		 default:
			 grav |= Gravity.CENTER_VERTICAL;
			 break;
		}
		 setGravity(grav);
	}
	
	
	
	
	 public void setInputMode(int inputMode) {
		 setTextHorizontalAlignment(kTextHorizontalAlignmentLeft);//Set TEXT_GRAVITY_LEFT
		 setTextVerticalAlignment(kTextVerticalAlignmentCenter);//Set TEXT_VERTICALALIGNMENT_CENTER
		 int inputType;
		 // An unknown mode keeps the previous mode constraints but still resets the alignment.
		 switch (inputMode){
		 case kEditBoxInputModeAny:
			 inputType = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			 // A multi-line mode aligns to the top, overriding the center set above.
			 setTextVerticalAlignment(kTextVerticalAlignmentTop);
			 mInputModeConstraints = inputType;
			 break;
		 case kEditBoxInputModeEmailAddr:
			 inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |InputType.TYPE_CLASS_TEXT ;
			 mInputModeConstraints = inputType;
			 break;
		 case kEditBoxInputModeNumeric:
			 inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			 mInputModeConstraints = inputType;
			 break;
		 case kEditBoxInputModePhoneNumber:
			 inputType = InputType.TYPE_CLASS_PHONE;
			 mInputModeConstraints = inputType;
			 break;
		 case kEditBoxInputModeUrl:
			 inputType = InputType.TYPE_TEXT_VARIATION_URI |InputType.TYPE_CLASS_TEXT ;
			 mInputModeConstraints = inputType;
			 break;
		 case kEditBoxInputModeDecimal:
			 inputType =InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
			 mInputModeConstraints = inputType;
			 break;
		 case kEditBoxInputModeSingleLine:
			 inputType = InputType.TYPE_CLASS_TEXT;
			 mInputModeConstraints = inputType;
			 break;
		 default:
			 break;
		 }
		 // The mode and the flag are combined, so setInputMode and setInputFlag can be called in
		 // either order and each keeps the other's part.
		 int constraints = combinedConstraints();
		 setInputType(constraints);
	 }

	/**
	 * @brief Set the InputFlag, it is for setting the input char is change uppder or lower case,
	 * 		  or just setting the input password flag.
	 *
	 * @param   inputFlag  The value is the enum value of EditBox::InputFlag.
	 */
	public void setInputFlag(int inputFlag) {
		 switch (inputFlag){
		 case kEditBoxInputFlagPassword:
			 // Password also sets the text class, and it swaps in a transformation that shows
			 // masks in place of the chars.
			 mInputFlagConstraints = InputType.TYPE_CLASS_TEXT |
					 InputType.TYPE_TEXT_VARIATION_PASSWORD;
			 //Show the asterisk mark replace input characters.
		     setTypeface(Typeface.DEFAULT);
		     setTransformationMethod(new PasswordTransformationMethod());
	     	 break;
		 case kEditBoxInputFlagInitialCapsWord:
			 mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			 break;
		 case kEditBoxInputFlagInitialCapsSentence:
			 mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			 break;
		 case kEditBoxInputFlagInitialCapsAllCharacters:
			 mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			 break;
		 case kEditBoxInputFlagLowercaseAllCharacters:
			 // Only the text class is set, and no lowercase flag is applied.
			 mInputFlagConstraints = InputType.TYPE_CLASS_TEXT;
			 break;
		 case kEditBoxInputFlagSensitive:
			 mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			 break;
		 default:
			 break;
		 }
		 int constraints = combinedConstraints();
		 setInputType(constraints);
	}

	/**
	 * The mode's class, when set, replaces the flag's, so a numeric password stays a number class.
	 */
	private int combinedConstraints() {
		return (mInputModeConstraints & InputType.TYPE_MASK_CLASS) != 0 ? (mInputFlagConstraints & ~InputType.TYPE_MASK_CLASS) | mInputModeConstraints : (mInputFlagConstraints | mInputModeConstraints);
	}
}
