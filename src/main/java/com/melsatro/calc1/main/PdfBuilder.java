/*
 * Renders one calculation to a PDF. build recomputes the line values, picks a unique file name and
 * opens a Document with the chosen page size and margins. It then adds the header, the document
 * block, either the tape or the quote table with its totals, and the conditions. Every setting is
 * a static AppSettings field, and most labels equal to a single space hide their element.
 * PageDecoration draws the letterhead or band, the mark and the footer at each page end. Any
 * exception aborts, and build returns an empty path.
 */
package com.melsatro.calc1.main;

import android.content.Context;
import android.media.ExifInterface;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.melsatro.calc1.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import harmony.java.awt.Color;

/**
 * Writes the quote, invoice or exact copy of a calculation as a PDF in calc1/final/, from the
 * lines of the calculation and the quote settings held by AppSettings. Runs off the UI thread:
 * the context only serves strings.
 */
public class PdfBuilder {

	// "q * p" with an optional "- r%": quantity, unit price and discount of a quote row
	private static final Pattern ROW_PATTERN = Pattern.compile("^(-?[\\d\u00a0]+(?:\\.\\d+)?) \\* (-?[\\d\u00a0]+(?:\\.\\d+)?)(?: -%? ([\\d\u00a0]+(?:\\.\\d+)?) ?%)?$");
	/**
	 * Light grey for the bottom rule under every text cell.
	 */
	private static final Color LINE_COLOR = new Color(192, 192, 192);
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^-?[\\d\u00a0]+(?:\\.\\d+)?$");

	private Context context;
	private ArrayList<CalcLine> lines;
	private Locale locale;
	/**
	 * exactCopy picks the tape body instead of the quote table; showInterim keeps '=' lines in the
	 * tape.
	 */
	private boolean exactCopy, showInterim;
	private String title, dateText, fromCurrency, toCurrency, validityText;
	/**
	 * Multiplier from the source to the target currency; converting decides when it applies.
	 */
	private BigDecimal rate;
	/**
	 * Page margins in points, given to Document and reused for the footer box.
	 */
	private float left, right, top, bottom;
	/**
	 * Created in build, so the body and page methods rely on build having run.
	 */
	private Font normalFont, smallFont, boldFont, titleFont, companyFont, linkFont;
	private Color shade;

	/**
	 * The Float margins are unboxed on assignment, so a null margin throws NullPointerException
	 * here.
	 */
	public PdfBuilder(Context context, ArrayList<CalcLine> lines, Locale locale, boolean exactCopy, boolean showInterim,
			String title, String dateText, String fromCurrency, BigDecimal rate, String toCurrency, Float left, Float right,
			Float top, Float bottom, String validityText) {
		this.context = context;
		this.lines = lines;
		this.locale = locale;
		this.exactCopy = exactCopy;
		this.showInterim = showInterim;
		this.title = title;
		this.dateText = dateText;
		this.fromCurrency = fromCurrency;
		this.rate = rate;
		this.toCurrency = toCurrency;
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.validityText = validityText;
	}

	/**
	 * Returns the path of the PDF written, or "" when anything fails.
	 */
	public String build() {
		try {
			// Values and totals are recomputed as the export does
			Calc.applyMemoryOps(context, lines, 0, true, "exportxls");
			// Standard Helvetica, not embedded, so the reader supplies the glyphs.
			BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
			BaseFont boldBase = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
			normalFont = new Font(baseFont, 10);
			smallFont = new Font(baseFont, 8);
			boldFont = new Font(boldBase, 10);
			titleFont = new Font(boldBase, 18);
			companyFont = new Font(boldBase, 14);
			linkFont = new Font(baseFont, 10, Font.UNDERLINE, new Color(0, 0, 255));
			// The same shade is used for the customer box, header cells and total rows, with
			// different opacity values.
			shade = shadeColor(AppSettings.backgroundColor);

			// E.g. title 'Quote', client 'B' and number '12' give 'Quote B (12)' before reserved
			// characters become spaces.
			String fileName = title;
			if (!AppSettings.clientName.trim().equals("")) {
				fileName += " " + AppSettings.clientName;
			}
			if (!AppSettings.quoteNumber.equals("")) {
				fileName += " (" + AppSettings.quoteNumber + ")";
			}
			fileName = fileName.replaceAll("[\n.\\\\/:*?\"<>|\u00b5;\u00a0]", " ").trim();
			if (fileName.equals("")) {
				fileName = "calc1";
			}
			fileName = new FileManager(context).uniqueFileName(AppSettings.finalDirectory, fileName, ".pdf");
			String path = AppSettings.finalDirectory + fileName + ".pdf";

			// '1' selects Letter; any other value selects A4.
			Rectangle pageSize = AppSettings.pageSize.equals("1") ? PageSize.LETTER : PageSize.A4;
			Document document = new Document(pageSize, left, right, top, bottom);
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(path));
			PdfPTable header = null;
			// Only '1' builds the logo table here; '2' is the letterhead page imported by
			// PageDecoration.
			if (AppSettings.headerType.equals("1")) {
				header = standardHeader(pageSize.getWidth() - left - right);
			}
			// The band covers the top margin, the header and 6 points; e.g. top 36 with a 70-point
			// header gives 112. Without a standard header it is 0, which turns the band off.
			writer.setPageEvent(new PageDecoration(header == null ? 0 : top + header.getTotalHeight() + 6));
			// The page event is set before open so onOpenDocument can import the letterhead and
			// mark in time.
			document.open();
			if (header != null) {
				document.add(header);
			}
			documentBlock(document);
			if (exactCopy) {
				exactCopyBody(document);
			} else {
				quoteBody(document);
			}
			String comments = withLink(AppSettings.comments);
			if (!comments.trim().equals("")) {
				Paragraph conditions = new Paragraph(comments, normalFont);
				conditions.setSpacingBefore(14);
				document.add(conditions);
			}
			document.close();
			return path;
		} catch (Exception e) {
			// Any failure reaches the caller only as the empty path.
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Logo, then the company's name, contact details and link.
	 */
	private PdfPTable standardHeader(float width) throws Exception {
		// Columns in a 1:3 ratio give the logo a quarter of the width.
		PdfPTable table = new PdfPTable(new float[] { 1, 3 });
		table.setTotalWidth(width);
		// A locked width lets build read the header's height before the document is laid out.
		table.setLockedWidth(true);
		table.setRunDirection(runDirection());
		PdfPCell logoCell;
		File logo = new File(AppSettings.logosDirectory + AppSettings.logoFileName);
		if (logo.exists()) {
			Image image = Image.getInstance(logo.getAbsolutePath());
			// exifRotation gives the clockwise turn, which is negated for setRotationDegrees.
			image.setRotationDegrees(-exifRotation(logo.getAbsolutePath()));
			// Fits within a quarter of the width less 8 points of padding and 70 points of height,
			// keeping the aspect ratio.
			image.scaleToFit(width / 4 - 8, 70);
			logoCell = new PdfPCell(image, false);
		} else {
			// An empty phrase keeps the two-column row complete when there is no logo file.
			logoCell = new PdfPCell(new Phrase(""));
		}
		logoCell.setBorder(Rectangle.NO_BORDER);
		logoCell.setPadding(4);
		table.addCell(logoCell);
		PdfPCell company = new PdfPCell();
		company.setBorder(Rectangle.NO_BORDER);
		company.setPadding(4);
		company.addElement(new Paragraph(AppSettings.companyName, companyFont));
		company.addElement(new Paragraph(AppSettings.companyContact, normalFont));
		Chunk link = new Chunk(AppSettings.websiteLink, linkFont);
		link.setAnchor(AppSettings.websiteLink);
		company.addElement(new Paragraph(link));
		table.addCell(company);
		return table;
	}

	/**
	 * Title, number, dates and subject on the left, the customer on the right. A label of a single
	 * space hides its field; a hidden date also hides the validity.
	 */
	private void documentBlock(Document document) throws Exception {
		Paragraph titleParagraph = new Paragraph(title, titleFont);
		titleParagraph.setSpacingBefore(10);
		titleParagraph.setSpacingAfter(8);
		document.add(titleParagraph);

		PdfPTable table = new PdfPTable(2);
		table.setWidthPercentage(100);
		table.setRunDirection(runDirection());
		PdfPCell info = new PdfPCell();
		info.setBorder(Rectangle.NO_BORDER);
		addField(info, AppSettings.numberLabel, AppSettings.quoteNumber);
		if (!AppSettings.dateLabel.equals(" ")) {
			addField(info, AppSettings.dateLabel, dateText);
			addField(info, AppSettings.endDateLabel, validityText);
		}
		addField(info, AppSettings.subjectLabel, AppSettings.quoteSubject);
		table.addCell(info);

		PdfPCell customer = new PdfPCell();
		customer.setBorder(Rectangle.NO_BORDER);
		customer.setPadding(6);
		String address = AppSettings.clientAddress;
		// The "new address…" entry of the spinner is no address
		if (address.startsWith(context.getString(R.string.newPostalAdress_devis) + "…")) {
			address = "";
		}
		String name = AppSettings.clientName.replace("\u00a0", "").trim();
		address = address.replace("\u00a0", "").trim();
		if (!AppSettings.clientLabel.equals(" ") & !(name + address).equals("")) {
			customer.addElement(new Paragraph(AppSettings.clientLabel, boldFont));
			customer.addElement(new Paragraph(name, normalFont));
			customer.addElement(new Paragraph(address, normalFont));
			// The same shade is passed with 0.35 here, 0.6 for total rows and 0.8 for header
			// cells.
			customer.setCellEvent(new FilledCellEvent(shade, 0.35f));
		}
		// Added even when empty so the two-column row is complete.
		table.addCell(customer);
		document.add(table);

		if (!AppSettings.currencyLabel.equals(" ")) {
			Paragraph currencyParagraph = new Paragraph(AppSettings.currencyLabel + " " + AppSettings.currency, smallFont);
			// Aligned to the trailing side: right in left-to-right documents, left in
			// right-to-left ones.
			currencyParagraph.setAlignment(AppSettings.rightToLeft ? Element.ALIGN_LEFT : Element.ALIGN_RIGHT);
			currencyParagraph.setSpacingBefore(8);
			document.add(currencyParagraph);
		}
	}

	private void addField(PdfPCell cell, String label, String value) {
		// A single-space label or a blank value skips the field; '&' evaluates both tests.
		if (!label.equals(" ") & !value.trim().equals("")) {
			Paragraph field = new Paragraph();
			field.add(new Chunk(label + " ", boldFont));
			field.add(new Chunk(value, normalFont));
			cell.addElement(field);
		}
	}

	/**
	 * The tape as the calculator shows it: label, formula and amount of each line, totals
	 * shaded. "=" lines are the intermediate calculations.
	 */
	private void exactCopyBody(Document document) throws Exception {
		PdfPTable table = new PdfPTable(new float[] { 4, 4, 2 });
		table.setWidthPercentage(100);
		table.setSpacingBefore(6);
		table.setRunDirection(runDirection());
		for (CalcLine line : lines) {
			if (line.type.equals("=") & !showInterim) {
				continue;
			}
			boolean total = isTotal(line);
			Font font = total ? boldFont : normalFont;
			PdfPCell label = labelCell(line.label, font);
			// Total rows leave the formula column empty; other rows show the detail with the
			// user's separators.
			PdfPCell detail = textCell(total ? "" : localize(line.detail), normalFont, Element.ALIGN_RIGHT);
			PdfPCell amount = amountCell(line, font);
			if (total) {
				// One event object is shared by the three cells of the row.
				FilledCellEvent event = new FilledCellEvent(shade, 0.6f);
				label.setCellEvent(event);
				detail.setCellEvent(event);
				amount.setCellEvent(event);
			}
			table.addCell(label);
			table.addCell(detail);
			table.addCell(amount);
		}
		document.add(table);
	}

	/**
	 * One row per item before the first total, with the columns the settings name (a label of a
	 * single space drops its column), then the totals block: discounts, tax, paid and totals.
	 */
	private void quoteBody(Document document) throws Exception {
		// Index order is fixed: 0 designation, 1 price, 2 quantity, 3 unit, 4 discount, 5 amount;
		// row[] and the cell choice below use the same indexes.
		String[] labels = { AppSettings.designationColumn, AppSettings.columnPriceLabel, AppSettings.quantityColumn,
				AppSettings.unitColumn, AppSettings.discountColumn, AppSettings.columnAmountLabel };
		float[] widths = { 6, 2, 1.5f, 1.5f, 1.5f, 2.5f };
		ArrayList<Integer> columns = new ArrayList<Integer>();
		// E.g. hiding unit and discount keeps indexes 0, 1, 2 and 5, so the widths are {6, 2, 1.5,
		// 2.5}.
		for (int i = 0; i < labels.length; i++) {
			if (!labels[i].equals(" ")) {
				columns.add(i);
			}
		}
		float[] columnWidths = new float[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			columnWidths[i] = widths[columns.get(i)];
		}
		PdfPTable table = new PdfPTable(columnWidths);
		table.setWidthPercentage(100);
		table.setSpacingBefore(6);
		// The header row repeats on every page the table spans.
		table.setHeaderRows(1);
		table.setRunDirection(runDirection());
		FilledCellEvent headerShade = new FilledCellEvent(shade, 0.8f);
		for (int column : columns) {
			PdfPCell cell = textCell(labels[column], boldFont, column == 0 ? Element.ALIGN_LEFT : Element.ALIGN_CENTER);
			cell.setCellEvent(headerShade);
			table.addCell(cell);
		}

		PdfPTable totals = new PdfPTable(new float[] { 3, 2 });
		totals.setWidthPercentage(60);
		totals.setHorizontalAlignment(AppSettings.rightToLeft ? Element.ALIGN_LEFT : Element.ALIGN_RIGHT);
		totals.setSpacingBefore(8);
		totals.setRunDirection(runDirection());
		// Once the first MP, MT or TT line is reached, every later non-'=' line goes to the totals
		// table, whatever its type.
		boolean inTotals = false;
		for (CalcLine line : lines) {
			if (line.type.equals("=")) {
				continue;
			}
			inTotals = inTotals | isTotal(line);
			// Before the first total only M+ lines become item rows; M- lines there go to the
			// totals block.
			if (!inTotals & line.type.equals("M+")) {
				String[] row = { "", "", "", "", "", "" };
				Matcher matcher = ROW_PATTERN.matcher(line.detail);
				// E.g. '3 * 12.50 - 10%' gives quantity 3 in row[2], price 12.50 in row[1] and '10
				// %' in row[4].
				if (matcher.matches()) {
					row[2] = localize(matcher.group(1));
					row[1] = localize(matcher.group(2));
					if (matcher.group(3) != null) {
						row[4] = localize(matcher.group(3)) + " %";
					}
				} else if (NUMBER_PATTERN.matcher(line.detail).matches()) {
					row[1] = localize(line.detail);
					row[2] = "1";
				}
				// The unit column (3) stays blank, and the amount comes from the computed value,
				// not quantity times price.
				for (int column : columns) {
					if (column == 0) {
						table.addCell(labelCell(line.label, normalFont));
					} else if (column == 5) {
						table.addCell(amountCell(line, normalFont));
					} else {
						table.addCell(textCell(row[column], normalFont, Element.ALIGN_RIGHT));
					}
				}
			} else {
				boolean total = isTotal(line);
				Font font = total ? boldFont : normalFont;
				PdfPCell label = labelCell(line.label, font);
				PdfPCell amount = amountCell(line, font);
				if (total) {
					FilledCellEvent event = new FilledCellEvent(shade, 0.6f);
					label.setCellEvent(event);
					amount.setCellEvent(event);
				}
				totals.addCell(label);
				totals.addCell(amount);
			}
		}
		document.add(table);
		// Skipped when no line reached the totals block.
		if (totals.size() > 0) {
			document.add(totals);
		}
	}

	private boolean isTotal(CalcLine line) {
		return line.type.equals("MP") | line.type.equals("MT") | line.type.equals("TT");
	}

	// Label on its first line, the comment after the first newline in small type
	private PdfPCell labelCell(String text, Font font) {
		// The comment keeps its leading newline, so 'Paint\nwhite' shows 'Paint' and, on the next
		// line in small type, 'white'.
		String comment = "";
		if (text.contains("\n")) {
			comment = text.substring(text.indexOf("\n"));
			text = text.substring(0, text.indexOf("\n"));
		}
		PdfPCell cell = textCell(text, font, Element.ALIGN_LEFT);
		// textCell builds the cell from a Phrase, so getPhrase is present.
		cell.getPhrase().add(new Chunk(comment, smallFont));
		return cell;
	}

	private PdfPCell textCell(String text, Font font, int alignment) {
		PdfPCell cell = new PdfPCell(new Phrase(text, font));
		// Rows are separated only by a bottom rule in LINE_COLOR.
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderColor(LINE_COLOR);
		cell.setHorizontalAlignment(alignment);
		cell.setPadding(4);
		return cell;
	}

	/**
	 * The line's amount (paid lines negative), and with a rate its converted amount below it, as
	 * the tape shows a unit line.
	 */
	private PdfPCell amountCell(CalcLine line, Font font) {
		BigDecimal value = line.value;
		// M- lines show negative; negate returns a new value and leaves line.value unchanged.
		if (line.type.equals("M-")) {
			value = value.negate();
		}
		String text = format(value);
		if (converting()) {
			// E.g. value 10 and rate 1.1 give the formatted 10 and, on a second line, the
			// formatted 11 followed by the target currency in brackets.
			text += "\n" + format(value.multiply(rate)) + " (" + toCurrency + ")";
		}
		return textCell(text, font, Element.ALIGN_RIGHT);
	}

	private String format(BigDecimal value) {
		// Amounts whose magnitude is maxAmount or more print as '####'.
		if (value.abs().compareTo(AppSettings.maxAmount) >= 0) {
			return "####";
		}
		// The scale is decimalPref's length minus one, so a length of 3 gives 2 decimals, rounded
		// half to even.
		return AppSettings.decimalFormat.format(value.setScale(AppSettings.decimalPref.length() - 1, RoundingMode.HALF_EVEN));
	}

	// Formula text with the user's separators, as the tape shows it
	private String localize(String text) {
		return text.replace(".", AppSettings.decimalSeparator).replace("\u00a0", AppSettings.groupingSeparator);
	}

	// A zero rate or no source currency ("fromDevise" is the settings screen's placeholder) means no conversion
	private boolean converting() {
		// A rate of exactly 1, or a target equal to the source, also means no conversion.
		return rate != null && rate.compareTo(BigDecimal.ZERO) != 0 && rate.compareTo(BigDecimal.ONE) != 0
				&& fromCurrency != null && !fromCurrency.equals("") && !fromCurrency.equals("fromDevise")
				&& toCurrency != null && !toCurrency.equals(fromCurrency);
	}

	// "%Link%" in the conditions and the footer stands for the website link
	private String withLink(String text) {
		return text.replace("%" + context.getString(R.string.link_paramDevis) + "%", AppSettings.websiteLink);
	}

	private int runDirection() {
		return AppSettings.rightToLeft ? PdfWriter.RUN_DIRECTION_RTL : PdfWriter.RUN_DIRECTION_LTR;
	}

	// The CSS colour of the header background file, grey for white
	private Color shadeColor(String background) {
		switch (background) {
		case "LightSteelBlue.png":
			return new Color(176, 196, 222);
		case "LightGreen.png":
			return new Color(144, 238, 144);
		case "Khaki.png":
			return new Color(240, 230, 140);
		case "LightSalmon.png":
			return new Color(255, 160, 122);
		default:
			// Unknown or empty file names fall back to light grey.
			return new Color(211, 211, 211);
		}
	}

	// EXIF orientations 6, 3 and 8 turn the image 90°, 180° and 270° clockwise
	private float exifRotation(String path) {
		try {
			String orientation = new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION);
			if ("6".equals(orientation)) {
				return 90;
			} else if ("3".equals(orientation)) {
				return 180;
			} else if ("8".equals(orientation)) {
				return 270;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing tag or unreadable file gives 0, so the image is placed as stored.
		return 0;
	}

	/**
	 * Under each page: the letterhead (own header) or, on the first page, the background band
	 * (standard header). Over it: the free version's mark. At the bottom: the footer.
	 */
	private class PageDecoration extends PdfPageEventHelper {
		/**
		 * Band height in points; 0 turns the band off.
		 */
		private float bandHeight;
		/**
		 * First pages of the letterhead and mark files; null when absent or unreadable, and
		 * onEndPage checks for that.
		 */
		private PdfImportedPage letterhead, mark;

		PageDecoration(float bandHeight) {
			this.bandHeight = bandHeight;
		}

		@Override
		public void onOpenDocument(PdfWriter writer, Document document) {
			try {
				if (AppSettings.headerType.equals("2")) {
					// Page 1 of the letterhead file is drawn under every page.
					letterhead = writer.getImportedPage(new PdfReader(AppSettings.tmpDirectory + "calc1_letterhead.pdf"), 1);
				}
				if (new File(AppSettings.tmpDirectory + "fili.pdf").exists()) {
					mark = writer.getImportedPage(new PdfReader(AppSettings.tmpDirectory + "fili.pdf"), 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			Rectangle page = document.getPageSize();
			// Under the text, so the letterhead and band never cover the body.
			PdfContentByte under = writer.getDirectContentUnder();
			try {
				if (letterhead != null) {
					under.addTemplate(letterhead, 0, 0);
				} else if (writer.getPageNumber() == 1 & bandHeight > 0 & !AppSettings.backgroundColor.equals("")) {
					String band = AppSettings.tmpDirectory + (AppSettings.rightToLeft ? "rtlfond.png" : "fond.png");
					if (new File(band).exists()) {
						Image image = Image.getInstance(band);
						image.scaleAbsolute(page.getWidth(), bandHeight);
						// The origin is the bottom-left corner, so the band fills the top
						// bandHeight points across the full width.
						image.setAbsolutePosition(0, page.getHeight() - bandHeight);
						under.addImage(image);
					}
				}
				if (mark != null) {
					// Drawn over the content, unlike the letterhead and band.
					writer.getDirectContent().addTemplate(mark, 0, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String footer = withLink(AppSettings.footer);
			if (!footer.trim().equals("")) {
				ColumnText column = new ColumnText(writer.getDirectContent());
				// The footer box lies in the bottom margin, from 4 points above the page edge to 4
				// points below the margin line, between the side margins, with 10-point leading.
				column.setSimpleColumn(new Phrase(footer, smallFont), left, 4, page.getWidth() - right, bottom - 4, 10,
						Element.ALIGN_CENTER);
				column.setRunDirection(runDirection());
				try {
					column.go();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
