package cz.calnora.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextPreference extends EditTextPreference
{
	private String regex;

	public TextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		regex = attrs.getAttributeValue("http://calnora.cz", "regex");
	}
    
	// Colors the part of the summary that does not match the regex
	private CharSequence highlightMismatch(CharSequence summary)
	{
		if (regex != null)
		{
	        // The pattern is compiled on every call. For example, with regex [0-9]+ and summary
	        // abc, find also fails, so i is 0 and all three characters are colored.
	        Pattern p = Pattern.compile(regex);
	        Matcher m = p.matcher(summary);
            if (!m.matches())
            {
        		SpannableStringBuilder ssb = new SpannableStringBuilder();
            	SpannableString ss = new SpannableString(summary);

            	int l = summary.length();
            	int i = m.find() ? m.end() : 0;
            	// An empty summary that fails the regex is replaced by a single colored bullet
            	// spanning 0 to 1.
            	if (summary.length() == 0)
            	{
            		ss = new SpannableString("•");
        			l = 1;
            	}
	            ss.setSpan(new ForegroundColorSpan(0xfff44326), i, l, 0);
	            ssb.append(ss);
	            summary = ssb;
            }
		}

		return summary;
	}

	// Returns true if the input type is one of the password variations
	private static boolean isPasswordInput(int inputType)
	{
		// Keeping only the class and variation bits means flags such as
		// TYPE_TEXT_FLAG_NO_SUGGESTIONS do not break the equality tests.
		int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
		return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
			|| variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
			|| variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
			|| variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	}

	@Override
	protected void onBindView(View view)
	{
		try
		{
			CharSequence summary;
			
        	if ( !isPasswordInput( getEditText().getInputType() ) )
        	{
        		summary = getText();
        	}
        	else
        	{
        		// Every character except a line terminator becomes a bullet, so for password types
        		// the regex is tested against bullets.
        		summary = getText().replaceAll(".", "•");
        	}
			
			summary = highlightMismatch(summary);
			setSummary(summary);
		}
		catch (Exception e)
		{
		}
		super.onBindView(view);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The base onDismiss calls onDialogClosed, which stores the edited text after a positive
		// close, so getText below sees it.
		super.onDismiss(dialog);
		
		try
		{
			CharSequence summary;
			
        	if ( !isPasswordInput( getEditText().getInputType() ) )
        	{
        		summary = getText();
        	}
        	else
        	{
        		summary = getText().replaceAll(".", "•");
        	}
			
			summary = highlightMismatch(summary);
			setSummary(summary);
		}
		catch (Exception e)
		{
		}
	}
}
