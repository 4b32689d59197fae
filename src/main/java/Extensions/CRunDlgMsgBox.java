/*
 * Shows a configurable Android AlertDialog as a runtime extension object and reports which button
 * was pressed back to the event system. actDoMsgBox picks an icon and passes the title, message
 * and a slash-separated button list to DoShow. DoShow builds the dialog with the theme chosen by
 * actSetAndroidTheme, clears the 0x0400 bit of the application's hdr2Options, shows the dialog,
 * adjusts its padding and then pauses the run header. Each button's click handler stores the
 * clicked index and label, then posts a task to the main looper that resumes the run header and
 * raises CNDONBUTTONALERT. cndOnButtonAlert compares the stored index or label and the stored
 * lastID with its parameters.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

public class CRunDlgMsgBox extends CRunExtension
{
	// Class
	// -------------------------------------------------
    public static final int CND_LAST=2;

	public static final int EXPERROR = 0;
	public static final int EXPBUTTONS = 1;
	public static final int EXPLASTBTN = 2;   // Last button clicked by user

	/**
	 * Condition numbers used by condition(); CNDONBUTTONALERT is also the event code that every
	 * button click handler raises.
	 */
	public static final int CNDONERROR = 0;
	public static final int CNDONBUTTONALERT = 1;
	
	public static final int ACTDOMSGBOX = 0;
	public static final int ACTANDTHEME = 1;

	/**
	 * Position of the last clicked button in the label list: 0 for the first label (positive
	 * button), 1 for the second (negative button), 2 for the third (neutral button).
	 */
	public int lastBtnIdx;
	/**
	 * Stays null until a button is clicked.
	 */
	public String lastBtnLabel = null;
	/**
	 * Theme resource passed to AlertDialog.Builder; createRunObject sets it to the Material alert
	 * theme and actSetAndroidTheme changes it.
	 */
	private int DlgTheme;
	
	/**
	 * True only while SuspendAutoEnd has cleared a 0x0400 bit that was set, so RestoreAutoEnd puts
	 * back only a bit that this class removed.
	 */
	private boolean  appEndOn = false;	//Remembered Auto End state

	public int nError;
	/**
	 * ID given to the most recent DoShow; cndOnButtonAlert can only be true for a matching ID.
	 */
	public int lastID;

	private String Title=null;
	private String Msg=null;
	private String Icon=null;
	private Drawable dDraw = null;
	private AlertDialog alertDialog = null;
	private Dialog dlg = null;
	/**
	 * Raw labels of the last dialog shown, indexed by lastBtnIdx in the click handlers.
	 */
	public String[] Button = null;
	public String Buttons = null;
	// Original Windows strings
	public String[] WndButtons = {"Ok", "Ok/Cancel", "Abort/Retry/Ignore", "Yes/No/Cancel", "Yes/No", "Retry/Cancel",
			"Cancel/Try/Continue"};
	/**
	 * Kept in the same order as WndButtons; expButtons checks its index against WndButtons.length
	 * and then reads this array, so both arrays must keep the same length. DoShow turns digit-only
	 * entries into text.
	 */
	public String[] AndButtons = {"17039370", "17039370/17039360", "Abort/Retry/Ignore",
			"17039379/17039369/17039360", "17039379/17039369", "Retry/17039360", "17039360/Try/Continue"}; // Native Android ID codes
	private String[] BtResult = {"OK", "CANCEL", "ABORT", "RETRY", "IGNORE", "YES", "NO", "**", "**", "TRYAGAIN","CONTINUE"};
	/**
	 * Gates the margin and centering changes to the message view in fixAlertDialogPadding.
	 */
	private boolean bPadding = true;
	private Resources res;
	/**
	 * One CValue is reused by every expression, so the next expression call overwrites a returned
	 * value.
	 */
	public CValue expRet;
// Class functions
// -------------------------------------------------
	
	public CRunDlgMsgBox()
	{
		super();
		expRet = new CValue(0);
		// Captured once and used both for the icon drawables and for numeric button labels.
		res = MMFRuntime.inst.getResources();

	}
	
		/**
		 * Sets the 0x0400 bit back only if SuspendAutoEnd removed it, and clears the flag so a
		 * second call does nothing.
		 */
		private void RestoreAutoEnd() {
		if (appEndOn) {
			appEndOn = false;
			MMFRuntime.inst.app.hdr2Options = MMFRuntime.inst.app.hdr2Options | 0x0400;
		}
		return;
	}

	/**
	 * Returns early if auto end is already suspended or no app exists. Otherwise, when the bit is
	 * set, it records that and clears the bit, since 0xFFFFFBFF masks out exactly 0x0400.
	 */
	private void SuspendAutoEnd() {
		if (appEndOn) return;
		if (MMFRuntime.inst.app == null) return;
		if ((MMFRuntime.inst.app.hdr2Options & 0x0400) == 0x0400) {
			appEndOn = true;
			MMFRuntime.inst.app.hdr2Options = MMFRuntime.inst.app.hdr2Options & 0xFFFFFBFF;
		}
		return;
	}
	
	@Override
	public int getNumberOfConditions()
	{
		return CND_LAST;
	}
	
	/**
	 * Only sets the default dialog theme; nothing is read from the file.
	 */
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
        DlgTheme=android.R.style.Theme_Material_Dialog_Alert;
		return false;
	}
	public void destroyRunObject(boolean bFast)
	{
	}

	@Override
	public void pauseRunObject() {
		
	}

	@Override
	public void continueRunObject() {
		// alertDialog stays non-null after the first dialog, so every resume after one has been
		// shown restores the bit if it was suspended.
		if (alertDialog != null) {
			RestoreAutoEnd();
		}
	}
	
	public int handleRunObject()
	{
		return 2;
	}
	
	/**
	 * Unknown condition numbers return false.
	 */
	public boolean condition(int num, CCndExtension cnd)
	{
		boolean bRet = false;
        switch (num)
		{
			case CNDONERROR:
				bRet = cndOnError(cnd);
				break;
			case CNDONBUTTONALERT:
				bRet = cndOnButtonAlert(cnd);
				break;
		}
        return bRet;
	}
	
	public void action(int num, CActExtension act)
	{
        switch (num)
		{
			case ACTDOMSGBOX:
				actDoMsgBox(act);
				break;
			case ACTANDTHEME:
				actSetAndroidTheme(act);
				break;
		}
	}
	
	/**
	 * Parses a button parameter as an index. Any text that is not a plain integer, including an
	 * empty string, gives -1, which the caller treats as a request to match by label.
	 */
	private int IntFromButton(String sBtn) {
		int iRet;
		try	{
			iRet = Integer.parseInt(sBtn);
			  }
		catch (Exception ee) {
			iRet = -1;
		}
		return iRet;
	}



	/**
	 * Unknown expression numbers return null.
	 */
	public CValue expression(int num)
    {
        switch (num)
		{
			case EXPERROR:
				return expError();
			case EXPBUTTONS:
				return expButtons();
			case EXPLASTBTN:
				return expLastBtn();
		}
		return null;
	}
	
// Actions
// -------------------------------------------------
	private void actDoMsgBox(CActExtension act)
	{
		// Parameters, in order: title, message, slash-separated button labels, icon code, and the
		// ID that the button condition later matches.
		String sTitle = act.getParamExpString(rh, 0);
		String sMsg = act.getParamExpString(rh, 1);
		String sButtons = act.getParamExpString(rh, 2);
		int Icon = act.getParamExpression(rh, 3);
		int lastID = act.getParamExpression(rh, 4);
		Drawable DrawableIcon = null;
		// Icon codes 1 to 4 load the matching drawable. Any other code leaves it null, so setIcon
		// gets null and fixAlertDialogPadding centers the title.
		switch (Icon) {
			case 1:		//Error Icon
				DrawableIcon=ResourcesCompat.getDrawable(res, MMFRuntime.inst.getResourceID("drawable/ic_error"), null);
				break;
			case 2:		//Question Icon
				DrawableIcon=ResourcesCompat.getDrawable(res, MMFRuntime.inst.getResourceID("drawable/ic_question"), null);
				break;
			case 3:		//Exclamation Icon
				DrawableIcon=ResourcesCompat.getDrawable(res, MMFRuntime.inst.getResourceID("drawable/ic_exclamation"), null);
				break;
			case 4:	   //Information Icon
				DrawableIcon=ResourcesCompat.getDrawable(res, MMFRuntime.inst.getResourceID("drawable/ic_information"), null);
				break;
			}
	
		DoShow(sTitle, sMsg, sButtons, DrawableIcon,lastID);
	}

	private void actSetAndroidTheme(CActExtension act)
	{
		int ThemeID = act.getParamExpression(rh, 0);
		// IDs outside 0 to 4 are ignored and keep the current theme; the choice only affects
		// dialogs built after this call.
		if (ThemeID < 0 || ThemeID > 4) return;
		if (ThemeID == 0 ) DlgTheme=android.R.style.Theme_Material_Dialog_Alert;
		if (ThemeID == 1 ) DlgTheme=android.R.style.Theme_DeviceDefault_Dialog;	
		if (ThemeID == 2 ) DlgTheme=android.R.style.Theme_DeviceDefault_Light_Dialog;	
		if (ThemeID == 3 ) DlgTheme=android.R.style.Theme_Black;
		if (ThemeID == 4 ) DlgTheme=MMFRuntime.inst.getResourceID("style/Theme.Fusion_Action");
		return;
	}
	
// Conditions
// --------------------------------------------------
	private boolean cndOnError(CCndExtension cnd)
	{
		// Returns true whenever it is evaluated.
		return true;
	}
	
	/**
	 * Only true for the dialog ID saved by the last DoShow. A numeric parameter such as "1" is
	 * compared with lastBtnIdx, so it matches the second label. Any other text is compared with
	 * lastBtnLabel, and an empty string matches whichever button was clicked in that dialog.
	 */
	private boolean cndOnButtonAlert(CCndExtension cnd) 
	{
         boolean bRet = false;
        String sBtn = cnd.getParamExpString(rh, 0);
	     int ID = cnd.getParamExpression(rh, 1);
		
	     int iRet = IntFromButton(sBtn);
	
	     if (ID == lastID)
	     {
	        if (iRet != -1)
			{
	           bRet = lastBtnIdx == iRet;
	        }
			else 
			{
	           bRet = lastBtnLabel.contentEquals(sBtn)  || sBtn.isEmpty();
	        }
	     }
	     return bRet;	
	}
	
//  Expressions	
//-------------------------------------------------
	private CValue expError()
	{
		expRet.forceInt(nError);
		return expRet;
	}
	
	private CValue expButtons()
	{
	// Reads the list index from the expression parameter; for 3 it returns AndButtons[3], and an
	// index outside 0 to 6 gives an empty string.
	int iRet = ho.getExpParam().getInt();
	expRet.forceString("");
	if (iRet>=0 && iRet < WndButtons.length) { expRet.forceString(AndButtons[iRet]);}
	return expRet;
	}
	
	private CValue expLastBtn()
	{
		expRet.forceInt(lastBtnIdx);
		return expRet;
	}
	/**
	 * Null or empty button text shows nothing and leaves the run header running.
	 */
	private void DoShow(String Title, String Msg, String Buttons, Drawable DrawableIcon,int lastID) {
		if (TextUtils.isEmpty(Buttons)) return;
		alertDialog = new AlertDialog.Builder(ho.getControlsContext(), DlgTheme).create();
		alertDialog.setTitle(Title);
		alertDialog.setMessage(Msg);
		dlg = alertDialog;
		alertDialog.setIcon(DrawableIcon);
		int i = 0;
		// Maps label position to dialog slot: the first label becomes the positive button, the
		// second the negative one and the third the neutral one. Labels after the third get no
		// button but still advance i.
		final int[] ControlPos = {0, 2, 1};// Generate buttons Positive/Negative/Neutral
		String eString = "";
		if (Buttons != null) {
			
			eString = Buttons;
			String[] Lines;
			// Appends a trailing slash when one is missing; split then drops the trailing empty
			// piece, so "Yes/No" becomes "Yes/No/" and splits into ["Yes", "No"].
			if (!(eString.lastIndexOf("/")==eString.length()-1)) eString=eString+"/";
			Lines = eString.split("/");
			// Button keeps the labels as typed. The resource lookup below only changes the local
			// mLine, so lastBtnLabel holds the typed text, not the resolved text.
			Button=Lines.clone();
			for (String mLine : Lines) { 
				// Empty pieces from doubled slashes, as in "Yes//No", are skipped and do not
				// advance i, so "No" still becomes the negative button.
				if (mLine.isEmpty() == false) {
					Button[i] = mLine; // the clicked label is read by lastBtnIdx, its place among the labels
								// Resource settings begins with a number; other numbers stay as they are
					if (mLine.trim().matches("^[1-9]\\d*(\\.\\d+)?$")) {
						try { mLine = res.getString(Integer.parseInt (mLine.trim())); }
						catch (NumberFormatException | Resources.NotFoundException e) { }
						}
						// Each handler records its slot's index and raw label when clicked, then
						// posts to the main looper so the run header resumes before the condition
						// event is generated.
						if (i == ControlPos[0]) alertDialog.setButton(Dialog.BUTTON_POSITIVE, mLine, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								lastBtnIdx = 0;
								lastBtnLabel = Button[lastBtnIdx];
								// for events let the control go asynchronous
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										ho.hoAdRunHeader.resume(); //Resume working condition
										ho.generateEvent(CNDONBUTTONALERT, 0);
									}
								});
							}
						});

						if (i == ControlPos[1]) alertDialog.setButton(Dialog.BUTTON_NEUTRAL, mLine, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The neutral slot holds the third label, hence index 2.
								lastBtnIdx = 2;
								lastBtnLabel = Button[lastBtnIdx];
								// for events let the control go asynchronous
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										ho.hoAdRunHeader.resume(); //Resume working condition
										ho.generateEvent(CNDONBUTTONALERT, 0);
									}
								});
							}
						});

						if (i == ControlPos[2]) alertDialog.setButton(Dialog.BUTTON_NEGATIVE,  mLine, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The negative slot holds the second label, hence index 1.
								lastBtnIdx = 1;
								lastBtnLabel = Button[lastBtnIdx];
								// for events let the control go asynchronous
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										ho.hoAdRunHeader.resume(); //Resume working condition
										ho.generateEvent(CNDONBUTTONALERT, 0);
									}
								});
							}
						});
					i++;
				}
			}

			if (eString.isEmpty()) {
				alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
				{
					if ((keyCode == KeyEvent.KEYCODE_BACK)&& (event.getAction() == KeyEvent.ACTION_UP))
					{
						alertDialog.dismiss();
						ho.hoAdRunHeader.resume(); //Resume working condition
					}
					return false;
					}
				});
			}
		}
		
	
		// The dialog ignores back presses and outside touches, so a button click is the way out.
		alertDialog.setCancelable(false);
		// Requested before show() builds the dialog's content, as window features must be.
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		SuspendAutoEnd(); //Disable the Auto End option in the game
		// show() creates the dialog's view tree, so the window sizing and the view lookups in
		// fixAlertDialogPadding must come after it; getButton returns null before this point.
		alertDialog.show();

		Window window = alertDialog.getWindow();
		if (window != null) {
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} 
		fixAlertDialogPadding(alertDialog, DrawableIcon, ho.getControlsContext());
		// lastID is saved after showing, and the run header is paused last; a click handler later
		// resumes it.
		this.lastID = lastID;
		ho.hoAdRunHeader.pause();
	}
	
 /**
  * Runs only when dialogPreferredPadding resolves to a positive size, and this code reads that
  * size only on API levels up to TIRAMISU; on newer levels the dialog keeps its theme layout.
  * Paddings and margins are raised with Math.max, so larger existing values are kept.
  */
 private void fixAlertDialogPadding(AlertDialog dialog, Drawable iconDrawable, Context context) {
    TypedValue tv = new TypedValue();
    int dialogPreferredPaddingDimen = 0;
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
      if (context.getTheme().resolveAttribute(android.R.attr.dialogPreferredPadding, tv, true)) {
        dialogPreferredPaddingDimen = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
      }
    }

    if (dialogPreferredPaddingDimen > 0) {

		// Framework layout IDs are looked up by name; the scroll view is preferred, and
		// contentPanel is used when no scroll view is found.
		View contentContainer = findFrameworkView(dialog, "scrollView");
		if (contentContainer == null) {
		  contentContainer = findFrameworkView(dialog, "contentPanel");
		}
		if (contentContainer != null) {
		  ViewCompat.setPaddingRelative(contentContainer,
			dialogPreferredPaddingDimen,
			contentContainer.getPaddingTop(),
			dialogPreferredPaddingDimen,
			contentContainer.getPaddingBottom());
		}

		TextView messageView = dialog.findViewById(android.R.id.message);
		if (bPadding && messageView != null) {
			ViewGroup.LayoutParams msgParams = messageView.getLayoutParams();
			if (msgParams instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) msgParams;
				mlp.leftMargin = dialogPreferredPaddingDimen;
				mlp.rightMargin = dialogPreferredPaddingDimen;
				// Vertical margins become at least half the padding: with 48 px padding they are
				// at least 24 px.
				mlp.topMargin = Math.max(mlp.topMargin, dialogPreferredPaddingDimen / 2);
				mlp.bottomMargin = Math.max(mlp.bottomMargin, dialogPreferredPaddingDimen / 2);
				messageView.setLayoutParams(mlp);
			}
			if (msgParams != null) {
				msgParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			messageView.setGravity(Gravity.CENTER);
		}

		if (bPadding && messageView != null) {
			ViewGroup.LayoutParams p = messageView.getLayoutParams();
			if (p instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams) p);
				mlp.leftMargin = dialogPreferredPaddingDimen;
				mlp.rightMargin = dialogPreferredPaddingDimen;
				mlp.topMargin = Math.max(mlp.topMargin, dialogPreferredPaddingDimen / 2);
				mlp.bottomMargin = Math.max(mlp.bottomMargin, dialogPreferredPaddingDimen / 2);
				messageView.setLayoutParams(mlp);
			}
			if (p != null) {
				p.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			messageView.setGravity(Gravity.CENTER);
		}
		View topPanel = findFrameworkView(dialog, "topPanel");
		if (topPanel == null) topPanel = findFrameworkView(dialog, "title_template");
		if (topPanel != null) {
			ViewCompat.setPaddingRelative(topPanel,
			Math.max(ViewCompat.getPaddingStart(topPanel), dialogPreferredPaddingDimen),
			topPanel.getPaddingTop(),
			Math.max(ViewCompat.getPaddingEnd(topPanel), dialogPreferredPaddingDimen),
			topPanel.getPaddingBottom());
		}

		ImageView iconView = null;

		// Looks for the icon view under the framework "icon" ID, then "icon1", then an "icon" ID
		// in the app package; getIdentifier returns zero when the name is unknown.
		int iconId = context.getResources().getIdentifier("icon", "id", "android");
		if (iconId != 0) {
			iconView = dialog.findViewById(iconId);
		}

		if (iconView == null) {
			int icon1Id = context.getResources().getIdentifier("icon1", "id", "android");
			if (icon1Id != 0) {
				iconView = dialog.findViewById(icon1Id);
			}
		}

		if (iconView == null) {
			int compatIconId = context.getResources().getIdentifier("icon", "id", context.getPackageName());
			if (compatIconId != 0) {
				iconView = dialog.findViewById(compatIconId);
			}
		}

		if (iconView != null) {
			ViewCompat.setPaddingRelative(iconView,
			Math.max(ViewCompat.getPaddingStart(iconView), dialogPreferredPaddingDimen),
			iconView.getPaddingTop(),
			iconView.getPaddingEnd(),
			iconView.getPaddingBottom());

			ViewGroup.LayoutParams iconParams = iconView.getLayoutParams();
			if (iconParams instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) iconParams;
				if (MarginLayoutParamsCompat.getMarginStart(mlp) < dialogPreferredPaddingDimen) {
					MarginLayoutParamsCompat.setMarginStart(mlp, dialogPreferredPaddingDimen);
					iconView.setLayoutParams(mlp);
				}
			}

			Drawable d = iconView.getDrawable();
			// A drawable that is already inset is left alone, so running this again on the same
			// view does not apply the left inset twice.
			if (d != null && !(d instanceof InsetDrawable)) {
				// let ImageView handle scaling/gravity and add our inset for padding like effect
				iconView.setImageDrawable(buildInsetDrawable(d, dialogPreferredPaddingDimen, 0, 0, 0));
			}
		}
		View buttonPanel = findFrameworkView(dialog, "buttonPanel");
		if (buttonPanel != null) {
			ViewCompat.setPaddingRelative(buttonPanel,
			Math.max(ViewCompat.getPaddingStart(buttonPanel), dialogPreferredPaddingDimen),
			buttonPanel.getPaddingTop(),
			Math.max(ViewCompat.getPaddingEnd(buttonPanel), dialogPreferredPaddingDimen),
			Math.max(buttonPanel.getPaddingBottom(), dialogPreferredPaddingDimen));
		}

      // 16 dp of vertical button padding; at density 2.0 that is 32 px.
      int vDpPadding = dpToPx(context, 16);
      // Buttons that were never set return null and are skipped.
      int[] buttonIds = new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
      for (int which : buttonIds) {
        Button b = dialog.getButton(which);
        if (b != null) {
          ViewCompat.setPaddingRelative(b,
            Math.max(ViewCompat.getPaddingStart(b), dialogPreferredPaddingDimen),
            Math.max(b.getPaddingTop(), vDpPadding),
            Math.max(ViewCompat.getPaddingEnd(b), dialogPreferredPaddingDimen),
            Math.max(b.getPaddingBottom(), vDpPadding));
          ViewGroup.LayoutParams lp = b.getLayoutParams();
          if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.setMarginStart(Math.max(mlp.getMarginStart(), dialogPreferredPaddingDimen / 2));
            mlp.setMarginEnd(Math.max(mlp.getMarginEnd(), dialogPreferredPaddingDimen / 2));
            b.setLayoutParams(mlp);
          }
          // Minimum height of 48 dp. Both setMinHeight and setMinimumHeight are called because
          // TextView and View keep separate minimums.
          int minButtonHeight = dpToPx(dialog.getContext(), 48);
          b.setMinHeight(minButtonHeight);
          b.setMinimumHeight(minButtonHeight);

          Drawable bg = b.getBackground();
          if (bg != null) {
            // Wraps the background in an inset of half the padding at the sides and 16 dp at top
            // and bottom. Padding is set again afterwards because a new background can replace the
            // view's padding with the drawable's.
            ViewCompat.setBackground(b, buildInsetDrawable(bg, dialogPreferredPaddingDimen / 2, vDpPadding, dialogPreferredPaddingDimen / 2, vDpPadding));
            ViewCompat.setPaddingRelative(b,
              Math.max(ViewCompat.getPaddingStart(b), dialogPreferredPaddingDimen),
              Math.max(b.getPaddingTop(), vDpPadding),
              Math.max(ViewCompat.getPaddingEnd(b), dialogPreferredPaddingDimen),
              Math.max(b.getPaddingBottom(), vDpPadding));
          }
          b.setGravity(Gravity.CENTER);
        }
      }
      {
		    // The title is found by android.R.id.title first, then by the framework "alertTitle"
		    // ID.
		    int titleId = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        TextView titleView = dialog.findViewById(android.R.id.title);

		if (titleId != 0) {
          if (titleView == null) {
            titleView = dialog.findViewById(titleId);
          }
        }

		if (titleView != null) {
			// Without an icon the title is centered; with one it starts at the leading edge, next
			// to the icon.
			if (iconDrawable == null) {
				titleView.setGravity(Gravity.CENTER);
			 } else {
				titleView.setGravity(Gravity.START);
			}
        }
      }
    }
  }

   private Drawable buildInsetDrawable(Drawable drawable, int l, int t, int r, int b) {
    return new InsetDrawable(drawable, l, t, r, b);
  }

  /**
   * Tries the framework package first, then the app's own package, and returns null when neither
   * defines the name.
   */
  private View findFrameworkView(AlertDialog dialog, String idName) {
    Resources r = dialog.getContext().getResources();
    int id = r.getIdentifier(idName, "id", "android");
    if (id == 0) {
      id = r.getIdentifier(idName, "id", dialog.getContext().getPackageName());
    }
    return id != 0 ? dialog.findViewById(id) : null;
  }

  /**
   * Rounds to the nearest pixel: 16 dp at density 1.5 gives 24 px.
   */
  private int dpToPx(Context context, int dp) {
    float density = context.getResources().getDisplayMetrics().density;
    return Math.round(dp * density);
  }

  /**
   * Measures with unspecified constraints and returns the desired width, or 0 for a null view.
   */
  private static int getBestWidthView(View view) {
    if (view == null) return 0;
    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    return Math.max(view.getMeasuredWidth(), 0);
  }
}
