/*
 * Builds a one-page PDF with two RGB-filled squares, one near-black grey (0.05 in each channel)
 * and one reddish, then runs CMJNBlackConvertor on it and reads the raw page content stream. The
 * dark fill must become pure CMYK black, set through the DeviceCMYK colour space, while the
 * reddish fill keeps its RGB operator.
 */
package org.dordanex.pdf;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CMJNBlackConvertorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void nearBlackBecomesCmykBlack() throws Exception {
    File rgb = tmp.newFile("rgb.pdf");
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
        // Three float components make PDFBox write an rg operator, which the assertions below look
        // for in the output.
        cs.setNonStrokingColor(0.05f, 0.05f, 0.05f);
        cs.addRect(10, 10, 50, 50);
        cs.fill();
        cs.setNonStrokingColor(0.5f, 0.2f, 0.2f);
        cs.addRect(70, 10, 50, 50);
        cs.fill();
      }
      doc.save(rgb);
    }
    File out = tmp.newFile("cmjn.pdf");
    new CMJNBlackConvertor(rgb).convert(out);
    try (PDDocument doc = PDDocument.load(out)) {
      // ISO-8859-1 maps every byte to exactly one char, so any byte in the stream can be read as
      // text for the search.
      String content = new String(doc.getPage(0).getContents().readAllBytes(), StandardCharsets.ISO_8859_1);
      // Line breaks become spaces so that the colour-space operator and the k operator match even
      // if they are written on separate lines.
      assertTrue(content, content.replace("\n", " ").contains("/DeviceCMYK cs 0.0 0.0 0.0 1.0 k"));
      assertFalse(content, content.contains("0.05 0.05 0.05 rg"));
      assertTrue(content, content.contains("0.5 0.2 0.2 rg"));
    }
  }
}
