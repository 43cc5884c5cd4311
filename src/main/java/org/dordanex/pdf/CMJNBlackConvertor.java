/*
 * Rewrites a PDF so that near-black RGB and gray fill and stroke colors become pure black in the
 * DeviceCMYK color space, then saves the result to another file. convert loads the document and
 * hands each page to processPage. processPage parses the page content into one token list and
 * scans it from the end. Where isRgbBlack or isGrayBlack accepts the operands of an rg, RG, g or G
 * operator, it replaces those tokens with /DeviceCMYK cs (or CS) followed by 0 0 0 1 k (or K).
 * When an ICC stream is given, the document's output intents are replaced by one built from it.
 */
package org.dordanex.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;

public class CMJNBlackConvertor {

    private static final Logger LOGGER = Logger.getLogger(CMJNBlackConvertor.class.getName());
    // Tolerance pour considérer le noir (0,0,0 ou proches)
    private static final float BLACK_THRESHOLD = 0.1f; 
    /**
     * The source is loaded again on every convert call, so one instance can write several output
     * files.
     */
    private final File rgbPDF;

    public CMJNBlackConvertor(File rgbPDF) {
        this.rgbPDF = rgbPDF;
    }
    
    /**
     * Converts without touching output intents, so any the source already declares are saved
     * unchanged.
     */
    public void convert(File outFile) {
        convert(outFile, null);
    }
    
    public void convert(File outFile, InputStream icc) {
        // The document is closed after saving or on failure; an IOException from loading, parsing
        // or saving is logged and rethrown as a RuntimeException.
        try (PDDocument document = PDDocument.load(rgbPDF)) {
            for (PDPage page : document.getPages()) {
                processPage(document, page);
            }
            // Both the catalog's list view and its raw OutputIntents entry are cleared first, so
            // the saved file carries only the intent built from icc.
            if (icc != null) {
                // Intent d'impression (Output Intent) pour CMYK
                if (document.getDocumentCatalog().getOutputIntents() != null)
                    document.getDocumentCatalog().getOutputIntents().clear();
                
                PDDocumentCatalog catalog = document.getDocumentCatalog();
                COSDictionary catalogDict = catalog.getCOSObject();
                catalogDict.removeItem(COSName.OUTPUT_INTENTS);
                addOutputIntent(document, icc);
            }
            document.save(outFile);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to convert PDF", e);
            throw new RuntimeException("Failed to convert PDF", e);
        }
    }
    /**
     * Labels the intent with a fixed FOGRA39 coated-paper condition whatever profile the stream
     * holds; the stream is not closed here, so the caller keeps ownership.
     */
    private void addOutputIntent(PDDocument document, InputStream icc) throws IOException {
        System.out.println("Add FOGRA39");
        PDOutputIntent outputIntent = new PDOutputIntent(document, icc);
        outputIntent.setInfo("Coated FOGRA39 (ISO 12647-2:2004)");
        outputIntent.setOutputCondition("Coated FOGRA39 (ISO 12647-2:2004)");
        outputIntent.setOutputConditionIdentifier("FOGRA39");
        outputIntent.setRegistryName("http://www.color.org");
        document.getDocumentCatalog().addOutputIntent(outputIntent);
    }    
    private void ensureDeviceCmykColorspace(List<Object> tokens, int insertIndex, boolean isStroking) {
        // Ajoute /DeviceCMYK suivi de l'opérateur cs ou CS
        tokens.add(insertIndex, COSName.DEVICECMYK);
        tokens.add(insertIndex + 1, Operator.getOperator(isStroking ? "CS" : "cs"));
    }
    private void processPage(PDDocument document, PDPage page) throws IOException {
        // Operands come just before their operator in this flat, stream-ordered list, which is
        // what the index arithmetic below relies on.
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse(); // Parse tous les tokens de la page
        List<Object> tokens = parser.getTokens();

        boolean modified = false;

        // Walking from the end keeps indices below i valid while replacements grow the list: an rg
        // swap turns 4 tokens into 7 and a g swap turns 2 into 7, all from the operand start
        // onward. The inserted name, cs and number tokens reached next are never color operators,
        // so nothing is replaced twice.
        for (int i = tokens.size() - 1; i >= 0; i--) {
            Object token = tokens.get(i);
            if (token instanceof Operator) {
                Operator op = (Operator) token;
                String name = op.getName();
                // The guards ensure enough tokens precede the operator to hold its three operands,
                // or one for g and G.
                if ("rg".equals(name) && i >= 3) {
                    if (isRgbBlack(tokens, i)) {
                        replaceRgbWithCmykBlack(tokens, i, false);
                        modified = true;
                    }
                } else if ("RG".equals(name) && i >= 3) {
                    if (isRgbBlack(tokens, i)) {
                        replaceRgbWithCmykBlack(tokens, i, true);
                        modified = true;
                    }
                } else if ("g".equals(name) && i >= 1) {
                    if (isGrayBlack(tokens, i)) {
                        replaceGrayWithCmykBlack(tokens, i, false);
                        modified = true;
                    }
                } else if ("G".equals(name) && i >= 1) {
                    if (isGrayBlack(tokens, i)) {
                        replaceGrayWithCmykBlack(tokens, i, true);
                        modified = true;
                    }
                }
            }
        }

        if (modified) {
           // Crée les ressources de la page si elles sont absentes
            PDResources resources = page.getResources();
            // A page without resources gets an empty dictionary; DeviceCMYK is a device color
            // space, so no resource entry is added for it.
            if (resources == null) {
                resources = new PDResources();
                page.setResources(resources);
            }

            // Écrit les tokens modifiés dans un nouveau stream
            PDStream newContents = new PDStream(document);
            // The whole token list, unchanged parts included, is written into one Flate-compressed
            // stream, and setContents makes it the page's only content stream.
            try (OutputStream out = newContents.createOutputStream(COSName.FLATE_DECODE)) {
                ContentStreamWriter writer = new ContentStreamWriter(out);
                writer.writeTokens(tokens);
            }
            page.setContents(newContents);
           
        }
    }

    // Vérifie si les 3 composantes avant l'opérateur rg/RG sont proches de noir
    private boolean isRgbBlack(List<Object> tokens, int operatorIndex) {
        if (operatorIndex < 3) return false;
        Object rObj = tokens.get(operatorIndex - 3);
        Object gObj = tokens.get(operatorIndex - 2);
        Object bObj = tokens.get(operatorIndex - 1);

        // Each operand goes through getFloatValue, so integer and real PDF numbers compare alike:
        // 0 0 0 rg and 0.0 0.0 0.0 rg both pass.
        float r = getFloatValue(rObj);
        float g = getFloatValue(gObj);
        float b = getFloatValue(bObj);

        if (r <= BLACK_THRESHOLD && g <= BLACK_THRESHOLD && b <= BLACK_THRESHOLD) {
            return true;
        }
        return false;
    }

    // Vérifie si la composante de gris avant l'opérateur g/G est proche de noir
    private boolean isGrayBlack(List<Object> tokens, int operatorIndex) {
        if (operatorIndex < 1) return false;
        Object grayObj = tokens.get(operatorIndex - 1);

        float gray = getFloatValue(grayObj);

        if (gray <= BLACK_THRESHOLD) {
            return true;
        }
        return false;
    }

    /**
     * Reads a numeric token as a float; any other token yields -1.
     */
    private float getFloatValue(Object obj) {
        if (obj instanceof COSNumber) {
            return ((COSNumber) obj).floatValue();
        } else if (obj instanceof Number) {
            return ((Number) obj).floatValue();
        }
        return -1;
    }

    /**
     * Removes from the highest index down so each call still hits the intended token: operator,
     * then b, g and r. The seven new tokens then fill operatorIndex-3 to operatorIndex+3, reading
     * /DeviceCMYK cs 0 0 0 1 k where r g b rg stood.
     */
    private void replaceRgbWithCmykBlack(List<Object> tokens, int operatorIndex, boolean isStroking) {
        // Remove r,g,b et opérateur
        tokens.remove(operatorIndex);
        tokens.remove(operatorIndex - 1);
        tokens.remove(operatorIndex - 2);
        tokens.remove(operatorIndex - 3);

        // On insère les tokens pour cs/CS, puis les composantes CMYK (0 0 0 1), puis opérateur k/K :
        // On insère d'abord /DeviceCMYK
        int insert = operatorIndex - 3;
        tokens.add(insert, COSName.DEVICECMYK);
        // Ajoute l'opérateur cs/CS
        tokens.add(insert+1, Operator.getOperator(isStroking ? "CS" : "cs"));
        // Puis les composantes CMYK
        tokens.add(insert+2, new COSFloat(0f));
        tokens.add(insert+3, new COSFloat(0f));
        tokens.add(insert+4, new COSFloat(0f));
        tokens.add(insert+5, new COSFloat(1f));
        // Puis opérateur k/K
        tokens.add(insert+6, Operator.getOperator(isStroking ? "K" : "k"));
    }

    /**
     * Same scheme for one operand: the gray value and its operator are dropped, and the seven
     * tokens start where the gray value stood.
     */
    private void replaceGrayWithCmykBlack(List<Object> tokens, int operatorIndex, boolean isStroking) {
        // Remove la composante de gris et l'opérateur
        tokens.remove(operatorIndex);
        tokens.remove(operatorIndex - 1);

        // On insère les tokens pour cs/CS, puis les composantes CMYK (0 0 0 1), puis opérateur k/K :
        int insert = operatorIndex - 1;
        tokens.add(insert, COSName.DEVICECMYK);
        // Ajoute l'opérateur cs/CS
        tokens.add(insert+1, Operator.getOperator(isStroking ? "CS" : "cs"));
        tokens.add(insert+2, new COSFloat(0f));
        tokens.add(insert+3, new COSFloat(0f));
        tokens.add(insert+4, new COSFloat(0f));
        tokens.add(insert+5, new COSFloat(1f));
        // opérateur k/K
        tokens.add(insert+6, Operator.getOperator(isStroking ? "K" : "k"));
    }

    /**
     * Converts fixed input and output paths with a profile file from the working directory; the
     * profile stream is closed only after convert has saved the output.
     */
    public static void main(String[] args) {
        File rgbFile = new File("f:/rgb.pdf");
        CMJNBlackConvertor convertor = new CMJNBlackConvertor(rgbFile);
        File iccFile = new File("CoatedFOGRA39.icc");
        try (InputStream iccStream = new FileInputStream(iccFile)) {
            convertor.convert(new File("f:/cmjn.pdf"), iccStream);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Failed to load ICC profile", ex);
        }

    }
}
