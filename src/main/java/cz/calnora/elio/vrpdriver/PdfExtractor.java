/*
 * Reads a PDF with PdfBox for Android and collects its text runs, images and separator marks as
 * ItemInfo objects for PdfConverter. extractItems runs the text stripper over all pages, then a
 * stream engine over each page for images and separators, and closes the document even when either
 * step fails. All positions share one top-down space with the pages stacked: each page's y is
 * offset by the summed heights of the pages before it, so later pages sort below earlier ones. The
 * three lists and both offsets keep growing across extractItems calls on one instance.
 */
package cz.calnora.elio.vrpdriver;

import android.content.Context;
import android.graphics.Bitmap;

import com.tom_roush.pdfbox.contentstream.PDFStreamEngine;
import com.tom_roush.pdfbox.contentstream.operator.DrawObject;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.contentstream.operator.state.Concatenate;
import com.tom_roush.pdfbox.contentstream.operator.state.Restore;
import com.tom_roush.pdfbox.contentstream.operator.state.Save;
import com.tom_roush.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import com.tom_roush.pdfbox.contentstream.operator.state.SetMatrix;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.graphics.PDXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;
import com.tom_roush.pdfbox.util.Matrix;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class PdfExtractor {

    private List<ItemInfo> texts = new ArrayList<>();
    private List<ItemInfo> images = new ArrayList<>();
    private List<ItemInfo> separators = new ArrayList<>();

    /**
     * PDFBoxResourceLoader.init must run before any document is loaded so the library can reach
     * its Android resources.
     */
    public PdfExtractor(Context context) {
        PDFBoxResourceLoader.init(context);
    }

    /**
     * The caller still owns the input stream and must close it.
     */
    public void extractItems(FileInputStream is) throws IOException {

        PDDocument document = PDDocument.load(is);

        try {
            extractTexts(document);

            extractImages(document);
        } finally {
            document.close();
        }
    }

    /**
     * New list holding the same ItemInfo objects: texts, then separators, then images.
     * PdfConverter sorts these objects and edits them in place.
     */
    public List<ItemInfo> getItems() {
        List<ItemInfo> rslt = new ArrayList<>();
        rslt.addAll(texts);
        rslt.addAll(separators);
        rslt.addAll(images);
        return rslt;
    }

    /////////////////////////////
    /// privates

    private void extractTexts(PDDocument document) throws IOException {

        // The strip output goes to a discarded in-memory writer; results arrive only through the
        // writeString override filling texts.
        PDFTextStripper stripper = new GetStringsFromPDF();
        stripper.setSortByPosition( true );
        stripper.setStartPage( 0 );
        stripper.setEndPage( document.getNumberOfPages() );

        Writer dummy = new OutputStreamWriter(new ByteArrayOutputStream());
        stripper.writeText( document, dummy );
    }

    /**
     * Running sum of page heights, increased before each page is processed, so it holds the bottom
     * of the current page in stacked top-down coordinates.
     */
    float pageHeight = 0;

    private void extractImages(PDDocument document) throws IOException {

        //extract kartinki + tecky
        GetImageLocationsAndSize locations = new GetImageLocationsAndSize();
        int pageNum = 0;
        for( PDPage page : document.getPages() ) {
            // Two 842-unit pages with an image on page 2 at translate y 700 and height 100 give y
            // = 1684-700-100 = 884, which is 42 units below the top of page 2.
            pageHeight += page.getMediaBox().getHeight();
            pageNum++;
            System.out.println( "\n\nProcessing page: " + pageNum + "" );
            locations.processPage(page);
        }
        return;
    }


    /**
     * Registers the graphics-state operators so the current transformation matrix is tracked while
     * processOperator intercepts drawing commands.
     */
    class GetImageLocationsAndSize extends PDFStreamEngine
    {
        public GetImageLocationsAndSize() throws IOException
        {
            addOperator(new Concatenate());
            addOperator(new DrawObject());
            addOperator(new SetGraphicsStateParameters());
            addOperator(new Save());
            addOperator(new Restore());
            addOperator(new SetMatrix());
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands) throws IOException
        {
            // The first branch treats operand 0 as an XObject name. Images become ItemInfo
            // entries, form XObjects are walked through showForm so nested images are found too,
            // and anything else is only logged. The second branch records a separator from two
            // numeric operands. All other operators fall through to default handling, which keeps
            // the graphics state current.
            String operation = operator.getName();
            if( "".equals(operation) )
            {
                COSName objectName = (COSName) operands.get( 0 );
                PDXObject xobject = getResources().getXObject( objectName );

                if( xobject instanceof PDImageXObject)
                {
                    PDImageXObject image = (PDImageXObject)xobject;
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();

                    System.out.println("\n" + "Image [" + objectName.getName() + "]");

                    // position
                    Matrix ctmNew = getGraphicsState().getCurrentTransformationMatrix();
                    float imageXScale = ctmNew.getScalingFactorX();
                    float imageYScale = ctmNew.getScalingFactorY();

                    System.out.println("position in PDF = " + ctmNew.getTranslateX() + ", " + ctmNew.getTranslateY() + " in user space units");
                    System.out.println("raw image size  = " + imageWidth + ", " + imageHeight + " in pixels");
                    System.out.println("displayed size  = " + imageXScale + ", " + imageYScale + " in user space units");

                    ItemInfo item = new ItemInfo();
                    item.image = image.getImage();
                    item.x = ctmNew.getTranslateX();
                    // Translate y is the image's bottom edge in PDF space; subtracting the height
                    // as well gives its top edge, measured from the top.
                    item.y = pageHeight - ctmNew.getTranslateY() - imageYScale;
                    item.width = imageXScale;
                    item.height = imageYScale;
                    images.add(item);

                }

                else if(xobject instanceof PDFormXObject)
                {
                    PDFormXObject form = (PDFormXObject)xobject;
                    showForm(form);
                }
                else
                    System.out.println( "" +  xobject );
            } else {

                if("".equals(operation)) {

                    COSNumber tx = (COSNumber)operands.get(0);
                    COSNumber ty = (COSNumber)operands.get(1);
                    //// vertikalni carka
                    Matrix ctmNew = getGraphicsState().getCurrentTransformationMatrix();
                    // Separators keep text null and width 0; PdfConverter turns such an item into
                    // a dashed row.
                    final ItemInfo item = new ItemInfo();
                    item.text = null;
                    item.x = tx.floatValue();
                    // The operand y is scaled by the matrix's vertical scale, then flipped into
                    // top-down stacked coordinates.
                    item.y = pageHeight - ty.floatValue() * ctmNew.getScaleY();
                    separators.add(item);
                } else  {
                    super.processOperator(operator, operands);
                }
            }
        }
    }

    /**
     * Text stripper whose writeString override records each text run with its position instead of
     * writing it out.
     */
    public class GetStringsFromPDF extends PDFTextStripper
    {
        /**
         * Height of all finished pages, added to TextPosition.getY, which already counts from the
         * page top.
         */
        float y = 0;

        public GetStringsFromPDF() throws IOException
        {
            super();
        }

        @Override
        protected void writePageEnd() throws IOException {
            super.writePageEnd();

            // Increased after the page so the next page's text lands below this one.
            y += getCurrentPage().getMediaBox().getHeight();
        }

        @Override
        protected void writeString(String s, List<TextPosition> textPositions)	throws IOException {
            ItemInfo item = new ItemInfo();
            item.text = s;

            item.x = textPositions.get(0).getX();
            item.y = y+ textPositions.get(0).getY();
            // Width runs from the first glyph's x to the right edge of the last glyph; height
            // comes from the first glyph alone.
            item.width = textPositions.get(textPositions.size()-1).getX() + textPositions.get(textPositions.size()-1).getWidth() - item.x;
            item.height = textPositions.get(0).getHeight();

            texts.add(item);
        }

    }

    /**
     * One positioned element, with x,y its top-left in stacked top-down coordinates. An image item
     * has image set, a text item has text, and an item with neither is a separator.
     */
    public class ItemInfo {
        float x;
        float y;
        float width;
        float height;
        Bitmap image;
        String text;

        @Override
        public String toString() {
            return "ItemInfo{" +
                    "text='" + text + "" +
                    "" + x +
                    "" + y +
                    "" + width +
                    "" + height +
                    '}';
        }
    }


}
