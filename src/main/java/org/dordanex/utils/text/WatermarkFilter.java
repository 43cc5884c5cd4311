/*
 * Loads text from a file or the clipboard, marks every character that is not a newline, 0x20–0x7E
 * or 0xC0–0xFF, lists where those characters sit, and lets the user save the shown text back or
 * copy it out. setText drives the flow: it turns CR into spaces, lets analyse find positions,
 * swaps three quote characters, then hands the text and positions to highlightFoundCharacters and
 * displayPositions. showUI creates the text pane, positions area and save button that setText,
 * loadFile and saveFile use, so it must run first.
 */
package org.dordanex.utils.text;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class WatermarkFilter {

	/**
	 * Set only after a successful load; the save button stays disabled until then, so saveFile
	 * never sees it null.
	 */
	private File loadedFile = null;
	private JButton saveButton;
	private JTextArea positionsArea;
	private JTextPane textPane;

	/**
	 * Line and column are 1-based; index is the 0-based offset into the text analyse was given.
	 */
	class Pos {
		int line;
		int column;
		int index;

		public Pos(int line, int column, int index) {
			this.line = line;
			this.column = column;
			this.index = index;
		}

		@Override
		public String toString() {
			return "Line "+line+", Column "+column;
		}
	}

	/**
	 * The instance is built on the calling thread, but the look and feel and all components are
	 * set up on the event thread; the look and feel is set before showUI so the new components use
	 * it, and on failure the default is kept.
	 */
	public static void main(String[] args) {
		WatermarkFilter f = new WatermarkFilter();

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
						| UnsupportedLookAndFeelException e) {
					e.printStackTrace();
				}

				f.showUI();
			}
		});
	}

	protected void showUI() {
		JFrame f = new JFrame("Watermark Filter");
		f.setLayout(new BorderLayout());

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		
		JButton loadButton = new JButton("Load");
		topPanel.add(loadButton);

		this.saveButton = new JButton("Save");
		saveButton.setEnabled(false);
		topPanel.add(saveButton);

		JButton pasteFromClipboardButton = new JButton("Paste from clipboard");
		topPanel.add(pasteFromClipboardButton);

		JButton copyToClipboardButton = new JButton("Copy to clipboard");
		topPanel.add(copyToClipboardButton);

		f.add(topPanel, BorderLayout.NORTH);

		this.textPane = new JTextPane();
		JScrollPane scrollPane = new JScrollPane(this.textPane);
		f.add(scrollPane, BorderLayout.CENTER);

		this.positionsArea = new JTextArea(5, 0);
		positionsArea.setEditable(false);
		positionsArea.setText("Positions of found characters will appear here...");
		JScrollPane positionsScrollPane = new JScrollPane(positionsArea);
		f.add(positionsScrollPane, BorderLayout.SOUTH);

		loadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Call the method to load and highlight the file
				loadFile(WatermarkFilter.this.textPane, WatermarkFilter.this.positionsArea);
			}
		});

		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Call the method to save the file
				saveFile(WatermarkFilter.this.textPane);
			}
		});

		pasteFromClipboardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				// Without a string flavour the click does nothing.
				if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
					try {
						String text = (String) clipboard.getData(DataFlavor.stringFlavor);
						setText(text);
					} catch (UnsupportedFlavorException | IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		});

		copyToClipboardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();				
				String content = textPane.getText();
				StringSelection selection = new StringSelection(content);
				// A null owner means no callback when another program takes the clipboard.
				clipboard.setContents(selection, null);
			}
		});

		f.setSize(1024, 768);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}

	private void loadFile(JTextPane textPane, JTextArea positionsArea) {
		JFileChooser fileChooser = new JFileChooser();
		int result = fileChooser.showOpenDialog(null);

		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			try {
				Path filePath = selectedFile.toPath();
				String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);				
				setText(content);
				// A later paste keeps this file, so saving afterwards writes the pasted text into
				// it.
				loadedFile = selectedFile;
				saveButton.setEnabled(true);
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(null, "Error reading file: " + ex.getMessage(), "File Read Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Positions are computed before the quote swaps so those characters still count as found; the
	 * swaps keep the length, so the indices stay valid.
	 */
	public void setText(String content) {
		// CR becomes a space instead of being removed, so analyse sees the same length, and with
		// no CR left each string index matches the pane's document offset.
		content = content.replace('\r', ' ');
		List<Pos> positions = analyse(content);

		content = content.replace('\u2019', '\'');
		content = content.replace('\u00AB', '\"');
		content = content.replace('\u00BB', '\"');

		// The swapped quotes now pass isInvalid, so they get the grey style, while the characters
		// still invalid get red.
		highlightFoundCharacters(textPane, content, positions);
		displayPositions(positionsArea, positions);

		textPane.setCaretPosition(0);
	}

	/**
	 * Writes the pane text as UTF-8, so CR and quote changes made by setText, plus any edits,
	 * replace the file's contents.
	 */
	private void saveFile(JTextPane textPane) {
		try {
			Path filePath = loadedFile.toPath();
			String content = textPane.getText();
			Files.write(filePath, content.getBytes(StandardCharsets.UTF_8));
			JOptionPane.showMessageDialog(null, "File saved successfully!", "Save Complete",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(null, "Error saving file: " + ex.getMessage(), "File Save Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void highlightFoundCharacters(JTextPane textPane, String content, List<Pos> positions) {
		textPane.setText(content);
		StyledDocument doc = textPane.getStyledDocument();

		Style highlightStyle = textPane.addStyle("highlight", null);
		StyleConstants.setBackground(highlightStyle, Color.RED);
		StyleConstants.setForeground(highlightStyle, Color.WHITE);

		Style highlight2Style = textPane.addStyle("highlight_fixes", null);
		StyleConstants.setBackground(highlight2Style, Color.LIGHT_GRAY);
		StyleConstants.setForeground(highlight2Style, Color.BLACK);
	
		for (Pos pos : positions) {
			int charIndex = pos.index;

			if (charIndex >= 0 && charIndex < content.length()) {
				try {
					// The check runs on the text after the quote swaps, which is what separates
					// red (still invalid) from grey (replaced).
					if(isInvalid(content.charAt(charIndex))) {
						doc.setCharacterAttributes(charIndex, 1, highlightStyle, false);
					} else {
						doc.setCharacterAttributes(charIndex, 1, highlight2Style, false);
					}
				} catch (Exception e) {
					// Ignore any issues setting attributes
				}
			}
		}
	}

	/**
	 * The list stops after 100 entries; for 150 positions it shows entries 1 to 100 and then "...
	 * and 50 more positions", while exactly 100 gets no suffix.
	 */
	private void displayPositions(JTextArea positionsArea, List<Pos> positions) {
		StringBuilder sb = new StringBuilder();
		sb.append("Found ").append(positions.size()).append(" space character(s) at positions:\n");

		for (int i = 0; i < positions.size(); i++) {
			sb.append(i + 1).append(". ").append(positions.get(i).toString()).append("\n");

			// Limit to first 100 positions
			if (i >= 99 && positions.size() > 100) {
				sb.append("... and ").append(positions.size() - 100).append(" more positions");
				break;
			}
		}

		positionsArea.setText(sb.toString());
		positionsArea.setCaretPosition(0);
	}

	public List<Pos> analyse(String content) {
		List<Pos> result = new ArrayList<>();
		String[] lines = content.split("\n", -1); // -1 to keep trailing empty strings
		int index = 0;

		for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
			String line = lines[lineIndex];
			int lineNumber = lineIndex + 1; // Line numbers are 1-based

			for (int columnIndex = 0; columnIndex < line.length(); columnIndex++) {
				char character = line.charAt(columnIndex);
				int columnNumber = columnIndex + 1; // Column numbers are 1-based

				if (isInvalid(character)) {
					System.out.println("WatermarkFilter.analyse():" + index + ":" + character + " ("+(int)character+")");
					result.add(new Pos(lineNumber, columnNumber, index));
				}

				index++;
			}
			// Counting the removed newline keeps index equal to the offset in content; the extra
			// step after the last line is never used.
			index++; // for newline char
		}

		return result;
	}

	/**
	 * Tab and other control characters except newline count as invalid, as does everything above
	 * 0xFF.
	 */
	private boolean isInvalid(char character) {
		//valid characters ranges
		if (character == '\n') {
			return false;
		}
		if (character >= ' ' && character < 127) {
			return false;
		}
		if (character >= 0xC0 && character <= 0xFF) {
			return false;
		}
		return true;
	}

	/**
	 * Unlike setText, removes CR instead of replacing it, so the result can be shorter than the
	 * input; the three quote characters are mapped and any other invalid character becomes a
	 * space.
	 */
	public String filter(String input) {
		int length = input.length();
		StringBuilder result = new StringBuilder(length);

		for (int i = 0; i < length; i++) {
			char character = input.charAt(i);

			if (character == '\r') {
				//remove CR
				continue;
			}

			if (character == 0x2019) {
				character = '\'';
			} else if (character == 0x00AB) {
				character = '\"';
			} else if (character == 0x00BB) {
				character = '\"';
			} else if (isInvalid(character)) {
				// Replace invalid characters with a space
				character = ' ';
			}

			result.append(character);
		}

		return result.toString();
	}
}
