/*
 * Adds a settings row whose button prints a fixed sample receipt on a background thread. The row's
 * view is a panel built once and reused, and its button calls onClick, which starts runPrintTest.
 * That method disables the button, builds a list of text items, lays them out as a grid for the
 * device line length, waits for the printer, prints, then releases the printer and re-enables the
 * button on the UI thread. The context must be an Activity, because the worker thread casts it to
 * one.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import cz.calnora.elio.vrpdriver.DeviceSettings;
import cz.calnora.elio.vrpdriver.R;
import cz.calnora.elio.vrpdriver.ReceiptPrinter;

import pdftext.PdfTextExtractor;
import pdftext.PdfTextExtractor.ItemInfo;
import pdftext.TextGridLayout;

import java.util.ArrayList;
import java.util.List;

public class TestprintPreference extends Preference implements View.OnClickListener
{
	/**
	 * Created lazily by createPanel and returned from every onCreateView call.
	 */
	private LinearLayout panel = null;
	
	public TestprintPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private void createPanel()
	{
		// This guard keeps the panel and its button from being rebuilt, so every onCreateView
		// returns the same views.
		if (panel != null)	return;
		
		Context c = getContext();
		panel = new LinearLayout(c);
		panel.setOrientation(LinearLayout.VERTICAL);
		// Gives 8 dp of padding, which dpToPx turns into 16 px on a 320 dpi screen.
		int p = dpToPx(8.0f);
		panel.setPadding(p, p, p, p);

		TextView tv = new TextView(c);
		tv.setText(R.string.Test_print);
		tv.setTextAppearance(c, android.R.style.TextAppearance_DialogWindowTitle);
		panel.addView(tv);

		Button b = new Button(c);
		b.setText(R.string.TEST);
		b.setId(123457);
		b.setOnClickListener(this);
		// TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the vertical panel
		// accepts it, and the button fills the panel's width.
		b.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		panel.addView(b);
		
		tv = new TextView(c);
		// Preference binding looks up android.R.id.summary to show the summary text, so this view
		// displays it.
		tv.setId(android.R.id.summary);
		panel.addView(tv);
	}
	
	@Override
	protected void onAttachedToActivity()
	{
		super.onAttachedToActivity();
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// The default view is built and then discarded, and the custom panel is returned in its
		// place.
		super.onCreateView(parent);
		createPanel();
		return panel;
	}

	/**
	 * Converts dp using densityDpi / 160 and truncates toward zero. For example, 8 dp at 213 dpi
	 * gives 8 × 1.33125 = 10.65, which is returned as 10.
	 */
	private int dpToPx(float v)
	{
		float a = (float)getContext().getResources().getDisplayMetrics().densityDpi / 160.0f;
		int r = (int)(v * a);
		return r;
	}
	
	/**
	 * Each item pairs a text with four float arguments and a last argument that is null for every
	 * item except the final one. Several items share their third argument and differ in the
	 * second, for example the four at 473.75327.
	 */
	private List<PdfTextExtractor.ItemInfo> buildReceiptLines()
	{
		List<PdfTextExtractor.ItemInfo> lines = new ArrayList<>();

		PdfTextExtractor.ItemInfo li;
		
		li = new ItemInfo("POKLADNIČNÝ DOKLAD Č. 0100", 188.79509f, 100.826294f, 218.6876f,
				10.874277f, null);
		lines.add(li);

		li = new ItemInfo("TESTOVACIA , s.r.o.", 80.134674f, 157.02075f, 152.01547f, 10.217173f,
				null);
		lines.add(li);

		li = new ItemInfo("Na Teste 35, 98401 Testuj", 80.134674f, 177.45514f, 192.09882f,
				10.217173f, null);
		lines.add(li);

		li = new ItemInfo("Predajné miesto:", 80.134674f, 197.88947f, 113.74318f, 10.217173f,
				null);
		lines.add(li);

		li = new ItemInfo("Na Teste 35, 98401 Testuj", 80.134674f, 218.32385f, 192.09882f,
				10.217173f, null);
		lines.add(li);

		li = new ItemInfo("DIČ: 2022022020", 80.134674f, 238.75824f, 110.10504f, 10.217173f,
				null);
		lines.add(li);

		li = new ItemInfo("IČ DPH: SK2020202020", 80.134674f, 259.19257f, 150.86153f, 10.217173f,
				null);
		lines.add(li);

		li = new ItemInfo("IČO: 12345678", 80.134674f, 279.62695f, 94.95958f, 10.217173f,
				null);
		lines.add(li);

		li = new ItemInfo("Kód pokladnice:", 80.134674f, 300.06134f, 108.75879f, 10.217173f,
				null);
		lines.add(li);

		li = new ItemInfo("99999999999999999", 80.134674f, 320.49567f, 135.41156f, 10.217173f,
				null);
		lines.add(li);

		li = new ItemInfo("OVERTE DOKLAD POMOCOU QR KÓDU", 324.78146f, 312.18146f, 191.36154f,
				7.662879f, null);
		lines.add(li);

		li = new ItemInfo("11.11.2020 14:00:00", 80.134674f, 340.93002f, 130.71567f, 10.217173f,
				null);
		lines.add(li);

		li = new ItemInfo("ID dokladu:", 80.134674f, 361.36435f, 76.72095f, 10.217173f,
				null);
		lines.add(li);

		li = new ItemInfo("V-1A1A16452AC64CBA9A647B2AC60CBA7A", 80.134674f, 381.7987f,
				288.51685f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("OKP: 03c8f75a-c6567dc3-a68ff863-0511b4e5-dc32f7d7", 80.134674f,
				402.23303f, 362.6895f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("Kanc. papier A4", 80.134674f, 453.3189f, 104.15907f, 10.217173f,
				null);
		lines.add(li);

		li = new ItemInfo("1×", 80.134674f, 473.75327f, 15.930786f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("0,0100 €", 243.11841f, 473.75327f, 55.020447f, 10.217173f,
				null);
		lines.add(li);
		
		li = new ItemInfo("20%", 378.004f, 473.75327f, 29.136963f, 10.217173f, null);
		lines.add(li);
		
		li = new ItemInfo("0,01 €", 477.0534f, 473.75327f, 39.08966f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("SPOLU:", 80.134674f, 521.3733f, 66.69209f, 13.592845f, null);
		lines.add(li);

		li = new ItemInfo("0,01 €", 463.6549f, 521.3733f, 52.48822f, 13.592845f, null);
		lines.add(li);

		li = new ItemInfo("Hotovosť", 80.134674f, 541.8077f, 61.543427f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("0,01 €", 477.0534f, 541.8077f, 39.08966f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("DPH REKAPITULÁCIA", 228.38963f, 592.89355f, 139.49849f, 10.217173f,
				null);
		lines.add(li);

		li = new ItemInfo("SADZBA", 80.134674f, 623.54504f, 53.91461f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("BEZ DPH", 238.85524f, 623.54504f, 59.283646f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("DPH", 377.60333f, 623.54504f, 29.537659f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("CELKOM", 459.18335f, 623.54504f, 56.959717f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("20%", 80.134674f, 643.9794f, 29.136978f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("0,01 €", 259.0492f, 643.9794f, 39.08969f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("0,00 €", 368.0513f, 643.9794f, 39.08969f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("0,01 €", 477.0534f, 643.9794f, 39.08966f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("SPOLU", 80.134674f, 664.4137f, 46.55825f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("0,01 €", 259.0492f, 664.4137f, 39.08969f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("0,00 €", 368.0513f, 664.4137f, 39.08969f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("0,01 €", 477.0534f, 664.4137f, 39.08966f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("Zapísaná v OR OS: Banská Bystrica, odd. Sro, zložka č. 1234/S",
				93.63516f, 715.4996f, 409.00726f, 10.217173f, null);
		lines.add(li);

		li = new ItemInfo("Ďakujeme za nákup", 232.20406f, 756.3683f, 131.86964f, 10.217173f,
				null);
		lines.add(li);

		// Five items have null text and zero fourth and fifth arguments, and all share one second
		// argument.
		li = new ItemInfo(null, 257.63782f, 127.958496f, 0.0f, 0.0f, null);
		lines.add(li);
		li = new ItemInfo(null, 257.63782f, 424.25668f, 0.0f, 0.0f, null);
		lines.add(li);
		li = new ItemInfo(null, 257.63782f, 495.77692f, 0.0f, 0.0f, null);
		lines.add(li);
		li = new ItemInfo(null, 257.63782f, 563.8313f, 0.0f, 0.0f, null);
		lines.add(li);
		li = new ItemInfo(null, 257.63782f, 686.4374f, 0.0f, 0.0f, null);
		lines.add(li);
		
		// The final item has no text, equal fourth and fifth arguments of 160.26935, and a string
		// as its last argument.
		li = new PdfTextExtractor.ItemInfo( null, 355.87372f, 136.58636f, 160.26935f, 160.26935f, "iVBORw0KGgoAAAANSUhEUgAAAGMAAABjCAYAAACPO76VAAAAAXNSR0IArs4c6QAAAARzQklUCAgICHwIZIgAAAJrSURBVHic7Z3BbsNACAXjqv__y-6xXFYCAe7UmjlGznqjJ55YjMl13_f9EQRff70B-UUxQCgGCMUAoRggFAOEYoBQDBCKAUIxQCgGiO_qF67rGt9ELI_F9U9ls-oeMuW37d-VwcgAoRggyjYV6VTfT7ZwsqzMfTNWk7HBjd-VwcgAoRggWjYVyYRnNfwzlrWRBVXXn3pYamSAUAwQYza1zYbF0TAyQCgGCLRNnQ5omYNb5L9YlpEBQjFAjNnURpdoxpqq9atOVraNkQFCMUC0bGojM6lmSpGqrU09SZzCyAChGCDKNkV4t2bqMBgh_C4jA4RigBjrm6oexE6W0qkjdSyrY3FT6xgZIBQDxFjfVCbDqdaXTveKdA5xnf2c6FickQFCMUCsP-nr2Mvp-sz6GaYywIjZ1EtQDBCt2lS1RrRRvu40J5w-r3azT2FkgFAMEK3a1EbLZacJoXPf0_WZzyO-LPMSFAPEyssynb6mzDVVe-zsYfugFzEyQCgGiLG-qU45_cRUFpRZcypTsjb1EhQDxKMTEjaykQ1revJAGjEyQCgGiPUJCU_OcdrIjjJ46HshigFirAt9qou785StmjVNNUJM2Z2RAUIxQOCmd041NlTplMqn9mZkgFAMELjpnZn1O40N1XtlrvHQ90IUAwRueue2fVXvdbreLvSXoxgg0GPxIk9mVlPfrWJkgFAMEDibqmYpU9ax8bp0FSMDhGKAwE3vnHpHb-NfabYxMkAoBgjc9M7q-hv1pY2hMRmMDBCKAeK6CWMr5fP5GBkoFAOEYoBQDBCKAUIxQCgGCMUAoRggFAOEYoD4Aer_l9eGlQMvAAAAAElFTkSuQmCC" );
		lines.add(li);
		
		return lines;
	}
	
	private void runPrintTest(final Button b)
	{
		// The button is disabled before the thread starts, so a second tap cannot launch another
		// print until the finally block re-enables it.
		b.setEnabled(false);
		
		final Thread th = new Thread()
		{
			@Override
			public void run()
			{
				// getContext is read on the worker thread, and the same object is later cast to
				// Activity to reach the UI thread.
				Context c = getContext();
				
				ReceiptPrinter printer = new ReceiptPrinter();
		    	printer.init(c);
				
		    	// The receipt and its grid are built before the readiness loop, so this work
		    	// overlaps the printer getting ready.
		    	List<PdfTextExtractor.ItemInfo> data = buildReceiptLines();
		    	
		    	int lineLength = DeviceSettings.getLineLength(c);
		    	
		    	TextGridLayout graphLayout = new TextGridLayout();

			    List<Object> grid = graphLayout.layout(data, lineLength);
			    
				// Wait until the printer is ready
				while (!printer.isReady())
				{
					try
					{
						// Polls every 100 ms and ignores any exception from sleep, including
						// interruption, so the loop only ends once isReady returns true.
						Thread.sleep(100);
					}
					catch (Exception e) {}
				}
				
				// Because of the finally block, release runs whether or not printReceipt throws.
				try
				{
				printer.printReceipt(c, grid);
				
				try
				{
					// The printer stays held for four seconds after printReceipt returns, and only
					// then is it released in the finally block.
					Thread.sleep(4000);
				}
				catch (Exception e) {}
				
				}
				finally
				{
				printer.release();
				
		    	Activity a = (Activity)c;
				// Views may only be touched on the UI thread, so re-enabling the button is posted
				// there, which is why the context must be an Activity.
				a.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						try
						{
							b.setEnabled(true);
						}
						catch (Exception e)
						{
						}
					}
				});
				}
			}
		};
		
		th.start();
	}
	
	@Override
	public void onClick(View v)
	{
		// The test button is the only view given this listener in createPanel, so v is that
		// Button.
		runPrintTest((Button)v);	
	}
}
