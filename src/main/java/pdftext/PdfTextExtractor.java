/*
 * Loads a PDF with PDFBox and turns its content into ItemInfo records kept in three lists: text
 * runs, line-to endpoints and images. processStream parses the stream, and processDocument runs
 * two passes before closing the document. First, ItemCollector, a position-sorted text stripper,
 * records each written string using its first glyph's position plus the heights of earlier pages.
 * Then ContentStripper walks each page's content stream and catches image draws and line-to
 * operators. Both passes add to the extractor's shared lists, and getItems returns their union
 * once processing has run.
 */
package pdftext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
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

/**
 * Collects positioned text, line and image items from a PDF document.
 */
public class PdfTextExtractor
{
    /**
     * One positioned item. Text runs set text, images set image, and line endpoints leave both
     * null. Coordinates are PDF user space units, with y shifted by the heights of earlier pages
     * so that y grows down through the whole document.
     */
    public static class ItemInfo {
        String text;
        float x, y, width, height;
        Bitmap image;
        ItemInfo() {
        }
        @Override
        public String toString() {
            return "ItemInfo{"+"text='"+text+'\''+", x="+x+", y="+y+", w="+width+", h="+height+'}';
        }

        /**
         * image is a Base64 string in the URL-safe alphabet without line wraps, and it goes
         * through decodeImage, so an undecodable string leaves image null instead of throwing.
         */
        public ItemInfo(String text, float x, float y, float width, float height, String image) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.image = decodeImage(image);
        }
    }

    /**
     * Filled by ItemCollector.writeString during extractText; getItems puts these first.
     */
    private final List<ItemInfo> textItems = new ArrayList<ItemInfo>();
    /**
     * Filled by ContentStripper on each image draw; getItems puts these last.
     */
    private final List<ItemInfo> imageItems = new ArrayList<ItemInfo>();
    /**
     * Filled by ContentStripper on each line-to operator; these items have only x and y set.
     */
    private final List<ItemInfo> lineItems = new ArrayList<ItemInfo>();
    /**
     * Sum of the media box heights of the pages processPages has reached, including the page whose
     * content is being processed. ContentStripper subtracts bottom-up PDF y values from it to get
     * a top-down document y.
     */
    float totalHeight = 0;

    public PdfTextExtractor(Context ctx) {
        // PDFBox on Android needs its resource loader initialised with a context before any
        // document is parsed.
        PDFBoxResourceLoader.init(ctx);
    }

    private void processPages(PDDocument document) throws IOException
    {
        // One engine is reused for every page; its operator set is built once in the
        // ContentStripper constructor.
        PDFStreamEngine contentStripper = new ContentStripper();
        int pageNum = 0;
        for (PDPage page : document.getPages())
        {
            // The height is added before the page is processed, so image and line y values for
            // page n are measured against pages 1..n together.
            totalHeight += page.getMediaBox().getHeight();
            pageNum++;
            System.out.println("\n\nProcessing page: " + pageNum +
                    "\n---------------------------------");
            contentStripper.processPage(page);
        }
    }

    private void processDocument(PDDocument document) throws IOException
    {
        try {
            // collect the text items; the written text itself is discarded
            extractText(document);

            // totalHeight is touched only by this pass, while the text pass keeps its own yOffset,
            // so the two passes do not depend on each other's offsets.
            processPages(document);
        } finally {
            // The document is closed even when a pass throws, so each PDDocument serves exactly
            // one processDocument call.
            document.close();
        }
    }

    private void extractText(final PDDocument document) throws IOException
    {
        PDFTextStripper stripper = new ItemCollector();
        // Sorting by position makes writeString receive strings in reading order rather than
        // content stream order.
        stripper.setSortByPosition(true);
        // A start of 0 and an end equal to the page count together cover every page.
        stripper.setStartPage(0);
        stripper.setEndPage(document.getNumberOfPages());
        stripper.writeText(document, new OutputStreamWriter(new ByteArrayOutputStream()));
    }

    /**
     * Inner class so writeString can add straight to the enclosing extractor's textItems.
     */
    public class ItemCollector extends PDFTextStripper {
        /**
         * Sum of heights of pages already finished. For example, with 842-unit pages, text at getY
         * 100 on page 2 gets y 942.
         */
        float yOffset = 0;
        public ItemCollector() throws IOException {
            super();
        }

        @Override
        protected void writePageEnd() throws IOException {
            super.writePageEnd();
            // Added after the page ends, so strings on page n carry only the heights of pages
            // 1..n-1.
            yOffset += getCurrentPage().getMediaBox().getHeight();
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) {
            ItemInfo item = new ItemInfo();
            item.text = text;
            item.x = textPositions.get(0).getX();
            item.y = textPositions.get(0).getY() + yOffset;
            item.width = textPositions.get(textPositions.size()-1).getX() + textPositions.get(textPositions.size()-1).getWidth()
                    - item.x;
            item.height = textPositions.get(0).getHeight();
            textItems.add(item);
        }
    }

    /**
     * Returns null when Base64 decoding throws, including on null input, and also when
     * BitmapFactory cannot decode the bytes.
     */
    public static Bitmap decodeImage(String encodedImage) {
        try {
            byte[] decode = Base64.decode(encodedImage, Base64.URL_SAFE | Base64.NO_WRAP);
            return BitmapFactory.decodeByteArray(decode, 0, decode
                    .length);
        } catch (Exception e) {
            return null;
        }
    }

    public void processStream(FileInputStream fis) throws IOException {
        processDocument(PDDocument.load(fis));
    }

    /**
     * @return the collected text, line and image items
     */
    public List<ItemInfo> getItems() {
        // A new list on every call, ordered text, then lines, then images rather than by position;
        // TextGridLayout sorts it before use.
        List<ItemInfo> out = new ArrayList<ItemInfo>();
        out.addAll(textItems);
        out.addAll(lineItems);
        out.addAll(imageItems);
        return out;
    }

    /**
     * Registers only the processors that keep the graphics state and transformation matrix
     * current, plus XObject drawing, so text-showing operators do nothing in this pass.
     */
    class ContentStripper extends PDFStreamEngine
    {
        public ContentStripper() {
            addOperator(new Concatenate());
            addOperator(new DrawObject());
            addOperator(new SetGraphicsStateParameters());
            addOperator(new Save());
            addOperator(new Restore());
            addOperator(new SetMatrix());
        }

        /**
         * Do and line-to are handled here before any registered processor; every other operator
         * goes to the base engine.
         */
        @Override
        protected void processOperator(Operator operator, List<COSBase> operands)
                throws IOException
        {
            String name = operator.getName();
            if ("Do".equals(name))
            {
                // The single operand of Do is the XObject's resource name, looked up in the
                // current page or form resources.
                COSName objectName = (COSName) operands.get(0);
                PDXObject xobject = getResources().getXObject(objectName);
                if( xobject instanceof PDImageXObject)
                {
                    PDImageXObject image = (PDImageXObject)xobject;
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();

                    System.out.println("\nImage [" + objectName.getName() + "]");

                    // Images are painted into the unit square, so at draw time the CTM translation
                    // is the image's lower-left corner and its scaling factors are the displayed
                    // width and height.
                    Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();

                    float x = ctm.getTranslateX();
                    float y = ctm.getTranslateY();
                    float imageXScale = ctm.getScalingFactorX();
                    float imageYScale = ctm.getScalingFactorY();
                    System.out.println("position in PDF = " + x + ", " + y + " in user space units");
                    System.out.println("raw image size  = " + imageWidth + ", " + imageHeight + " in pixels");
                    System.out.println("displayed size  = " + imageXScale + ", " + imageYScale + " in user space units");

                    ItemInfo item = new ItemInfo();
                    item.image = image.getImage();
                    item.x = x;
                    // Flips to top-down: with totalHeight 1684 (two 842-unit pages), y 100 and
                    // height 200, the result is 1684 - 100 - 200 = 1384, the image's top edge.
                    item.y = totalHeight - y - imageYScale;
                    item.width = imageXScale;
                    item.height = imageYScale;
                    imageItems.add(item);
                }
                else if(xobject instanceof PDFormXObject)
                {
                    // showForm runs the form's content stream through this same engine, so images
                    // and lines nested in forms are collected too.
                    showForm((PDFormXObject)xobject);
                }
                else
                {
                    System.out.println(""+xobject);
                }
            }
            else if ("l".equals(name))
            {
                // Line-to operands are the end point's x then y; only this end point is recorded.
                COSNumber x = (COSNumber) operands.get(0);
                COSNumber y = (COSNumber) operands.get(1);

                Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();

                ItemInfo item = new ItemInfo();
                // A null text with no image marks a line item, which TextGridLayout renders as a
                // row of dashes.
                item.text = null;
                item.x = x.floatValue();
                // y is scaled by the CTM's vertical scale and flipped against totalHeight, while x
                // is stored as given. For example, totalHeight 842, y 300 and scale 1 give 542.
                item.y = totalHeight - y.floatValue() * ctm.getScaleY();
                lineItems.add(item);
            }
            else {
                super.processOperator(operator, operands);
            }
        }

    }
}
