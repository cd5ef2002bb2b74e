/*
 * Pulls one named section out of a text resource of 16-bit little-endian characters, splits it
 * into rows and pages for a font and box size, and paints one page or the whole text scrolling
 * upward. load fills text, layout builds the row and page tables from it, and paintLines reads
 * those tables, so the calls must come in that order; reset clears the text. Inside the text, a
 * backslash followed by n ends a row and one followed by p starts a new page. Mode 0 wraps between
 * any characters, and other modes wrap at spaces.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager
{
	/**
	 * Pixel height of all rows plus 10, which bounds the scroll in align 4.
	 */
	private int pageHeight;
	private int rowCount;
	private int lineWidth;

	/**
	 * Scroll offset for align 4; the -1 set by reset makes the next paint restart the scroll.
	 */
	private int scrollPos;
	private int lastPageBreak;
	private int lineSpacing;
	private int viewHeight;
	
	public int pageCount;
	private int mode;
	
	/**
	 * 1-based row number that begins each page.
	 */
	private int[] pageStart;
	public char[] text;
	/**
	 * Row r (1-based) runs from lineStart[r - 1] up to lineEnd[r - 1] in text.
	 */
	private int[] lineEnd;
	private int[] lineStart;
	private int[] pageBreaks;
	
	private int textLength;
	private int align;
	
	public TextPager(int space, int type) {
		lineSpacing = space + 3;
		
		mode = type;
	}
	
	private static boolean isPunctuation(int c) {
		// A punctuation character opens a line in mode 0 only after a mark. Otherwise it is
		// appended to the line before it.
		return ",./?;':!，。/？；：！”".indexOf(c) >= 0;
	}
	public static final char[][] tagNames = {{'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}, {'U'}};
		
	public final void reset() {
		
		textLength = 0;
		text = null;
		lineStart = null;
		pageStart = null;
		
		scrollPos = -1;
		lastPageBreak = 0;
		
		System.gc();
	}
	
	
	/**
	 * Letters that follow a backslash: n ends a row and p starts a new page.
	 */
	public static final char[] separators = {'n', 'p'};

	/**
	 * True once scrollPos exceeds rowCount * lineSpacing + viewHeight, when the whole text has
	 * risen out of the view.
	 */
	public final boolean atEnd() {
		return scrollPos > pageHeight + viewHeight - 10;
	}

	/**
	 * Returns true only once per page-break value, and never for page 1: the same page again
	 * returns false until a different one arrives.
	 */
	public final boolean isNewPageBreak(int page) {
		int i = pageBreaks.length;
		int[] pb = pageBreaks;
		while(i != 0) if(page == pb[--i]) {
			if(page != lastPageBreak && page != 1) {
				lastPageBreak = page;
				return true;
			}
			return false;
		}
		return false;
	}
	
	public final boolean isLastPage(int pageIndex) {
		// pageCount holds the number of pages, so this is true from the last page onwards.
		return pageIndex >= pageCount;
	}
	
	public final void paint(Graphics g, int pos, int x, int y, int alignment)
	{
		align = alignment;
		paintLines(g, pos, x, y);
	}
	
	// 绘制第cursor页的各行，对齐方式4为滚动显示全部文字
	public final void paintLines(Graphics g, int cursor, int x, int y) {
		
		int marginX = x;
		int currentY = y;
		
		char[] textData = text;
		// cursor is a 1-based page number and must be between 1 and pageCount. On the last page
		// the loop runs to the final row.
		int startLine = pageStart[cursor - 1];
		// With pageStart {1, 5, 9}, page 2 paints rows 5 to 8 and page 3 paints rows 9 to
		// rowCount.
		int endLine = cursor < pageCount ? pageStart[cursor] - 1 : rowCount;
		Font f = g.getFont();
		
		switch(align) {
		case 4:
		{
			int startY = y;
			int _startLine = pageStart[0];
			int _endLine = rowCount;
			
			int endY = startY + viewHeight;
		    
			// While scrollPos stays within 0 to pageHeight + viewHeight, each call moves it up one
			// pixel. Outside that range it restarts at lineSpacing, so the first row enters at the
			// bottom of the view.
			int rawScroll = scrollPos >= 0 && scrollPos <= pageHeight + viewHeight ? ++scrollPos : lineSpacing; 
					
		    scrollPos = rawScroll;
		    int scroll = scrollPos;
		    

			// Rows of the whole text begin scroll pixels above the bottom edge of the view; only
			// rows overlapping the view are drawn, each centred.
			int lineY = endY - scroll;

			
			
			g.setClip(marginX - 25, startY, lineWidth + 50, viewHeight);
		
			do {
				
				int li = _startLine;
				int start = lineStart[li - 1];
				int len = lineEnd[li - 1] - start;
				
									
				if(len != 0 && lineY > startY - lineSpacing && lineY < endY) {
					
					g.drawChars(textData, start, len, marginX + (lineWidth - f.charsWidth(textData, start, len)) / 2, lineY, Graphics.TOP | Graphics.LEFT);
					
				}
				
				lineY += lineSpacing;
			}
			while(_startLine++ < _endLine);
			
		}
			break;
		case 3:
			do
			{
				int li = startLine;
				int start = lineStart[li - 1];
				int end = lineEnd[li - 1];
				int len = end - start;
				if(len != 0)
				{
					int paintX = x + (lineWidth - f.charsWidth(textData, start, len)) / 2;
					int paintY = currentY;
					g.drawChars(textData, start, len, paintX, paintY, Graphics.TOP | Graphics.LEFT);
				}
				currentY += lineSpacing;
			}
			while(startLine++ < endLine);
			break;
		default:
			do
			{
				int li = startLine;
				int start = lineStart[li - 1];
				int end = lineEnd[li - 1];
				int len = end - start;
				if(len != 0)
				{
					int paintX = marginX;
					int paintY = currentY;
			        g.drawChars(textData, start, len, paintX, paintY, Graphics.TOP | Graphics.LEFT);
				} 
				currentY += lineSpacing;
			}
			while(startLine++ < endLine); 
		}
	}
	
	 // 尝试分行
	public final void layout(Font f, int guide, int width, int height)
	{
		if (text == null) { throw new NullPointerException(); }
		
		lineWidth = width;
		
		viewHeight = height;
		char[] textData = text;
		align = guide;
		// The working tables hold at most 500 rows, 100 pages and 500 page marks, and are trimmed
		// to size at the end.
		int[] lineStart = new int[500]; // 每一行的开始index
		int[] lineEnd = new int[500]; // 每一行的结束index
		int[] pageStart = new int[100]; // 每一页的开始“行”index
		int[] pageBreaks = new int[500]; // 每一页的“pn”数字，每一页可能有多个
		int rowIndex = 0;
		int pageIndex = 0;
		int charIndex = 0;
		int breaksIndex = 0;
		// heightLeft starts at height so the first row opens page 1. Each page then starts at
		// lineSpacing - 3 and grows by lineSpacing per row. With lineSpacing 15 and height 60 it
		// reads 12, 27, 42, 57, 72, so four rows fit and the fifth opens a new page.
		int heightLeft = height;
		
		int cIndex = textLength;
		boolean pageBreakPending = true;
		boolean pageBreak = false;

		boolean inPunctuationMode = true;
		if(mode == 0)
			while(charIndex < cIndex)
		{
				lineStart[rowIndex++] = charIndex;
				inPunctuationMode = true;
				int w = f.charWidth(textData[charIndex]); // 当前字符宽度
				// After a mark the row before has ended, so punctuation opens a row like any
				// character.
				if(!isPunctuation(textData[charIndex]) || rowIndex > 1 && lineEnd[rowIndex - 2] != charIndex)
				{
					// 新一页
					if(heightLeft >= height)
					{
						pageStart[pageIndex++] = rowIndex;
						// When the text ends in a two-character mark, the page just opened would
						// stay empty, so it is withdrawn.
						if(charIndex == cIndex - 2 && textData[charIndex] == '\\') {
							pageIndex--;
						}
						heightLeft = lineSpacing - 3;
					}
					// w holds the first character's width and then adds the width of the character
					// after the one just taken, so the row stops before the character that would
					// reach width.
					while(w < width && charIndex < cIndex)
					{
						char c = textData[charIndex++];
						if(c == '\\')
						{
							char c2;
							if((c2 = textData[charIndex]) == separators[0])
							{
								charIndex++;
								pageBreak = true;
								break;
							} 
							else if(c2 == separators[1])
							{
								// A page mark at the head of a row, other than at the very start
								// of the text, is skipped in place: the row start moves past its
								// two characters and the row goes on. Anywhere else it ends the
								// row, forces a new page and records that next page's number.
								pageBreaks[breaksIndex++] = pageIndex;
								if(inPunctuationMode)
								if(charIndex != 1) lineStart[rowIndex - 1] += 2;
								if(inPunctuationMode)
								if(charIndex != 1) {
									charIndex++;
									inPunctuationMode = false;
									continue;
								}
								
								charIndex += 1;
								pageBreak = true;
								heightLeft = height;
								pageBreaks[breaksIndex - 1] = pageIndex + 1;
								break;
							}
						}
						inPunctuationMode = false;
						w += f.charWidth(textData[charIndex < cIndex ? charIndex : cIndex - 1]);
					}
					
					lineEnd[rowIndex - 1] = pageBreak ? charIndex - 2 : charIndex;
					heightLeft += lineSpacing;
				} else {
					// Punctuation that would open a row is folded into the previous row instead:
					// the row count is undone and that row's end moves past it.
					charIndex++;
					if(rowIndex > 1)
					{
						lineEnd[--rowIndex - 1] = charIndex;
					}
				}
				
				pageBreak = false;
			}
		else
		{
			// The next row begins after the last accepted break and this row ends at it.
			// lastWordWidth is the width already placed on the row and wordWidth the width of the
			// word in progress.
			int lineStartIndex = 0;
			int lineEndIndex = 0;
			int lastWordWidth = 0;
			int wordWidth = 0;
			
			// 遍历每一个字
			while(charIndex < cIndex)
			{
				// 行开始
				lineStart[rowIndex++] = lineStartIndex;
				
				if(heightLeft >= height)
				{
					// pageBreaks gets the number of each page opened after a page mark, and also
					// page 1, since the pending flag starts true.
					pageStart[pageIndex++] = rowIndex;
					heightLeft = lineSpacing - 3;
					
					if(pageBreakPending)
					{
						pageBreaks[breaksIndex++] = pageIndex;
						pageBreakPending = false;
					}
				}
				
				while(charIndex < cIndex)
				{
					// 一个字符
					char c = textData[charIndex++];
					
					if(c == '\\')
					{
						char c2;
						
						// A word that ends at a mark and does not fit goes to the next row, which
						// the mark then ends.
						if(lastWordWidth != 0 && lastWordWidth + wordWidth > width && (textData[charIndex] == separators[0] || textData[charIndex] == separators[1]))
						{
							lastWordWidth = 0;
							wordWidth = 0;
							charIndex--;
							break;
						}
						// A row mark starts the next row after the mark and ends this row before
						// the backslash.
						if((c2 = textData[charIndex]) == separators[0])
						{
							charIndex++;
							
							// 换行，下一行从标记之后开始
							pageBreak = true;
							lineStartIndex = charIndex;
							lineEndIndex = charIndex;
							lineEndIndex -= 2;
							
							lastWordWidth = 0;
							wordWidth = 0;
							
							break;
						}
						else if(c2 == separators[1])
						{
							// A page mark also forces the next row onto a new page and queues its
							// number for pageBreaks.
							charIndex++;
							
							heightLeft = height;
							pageBreak = true;
							pageBreakPending = true;
							lineStartIndex = charIndex;
							lineEndIndex = charIndex;
							lineEndIndex -= 2;
							lastWordWidth = 0;
							wordWidth = 0;
							
							break;
						}
					} 
					else
					{
						// 不是换页标记
						// 如果读到了空格或字符结束的情况
						if(c == ' ' || charIndex >= cIndex)
						{
							// Width 100 with 40-pixel words: after two words the row holds 80 and
							// the third would make 120, so the row ends after the second word.
							// charIndex steps back to re-read the space, and the third word's
							// width carries into the next row.
							if(lastWordWidth + wordWidth > width)
							{
								// 超了，不包含本词。
								
								lastWordWidth = wordWidth;
								wordWidth = 0;
								charIndex--;
								break;
							}
							else
							{
								// 没超，包含本词
								
								// 允许包含
								lastWordWidth += wordWidth;
								wordWidth = 0;
								
								lineStartIndex = charIndex;
								lineEndIndex = charIndex;
								lineEndIndex -= 1; 
							}
						}
					}
					
					wordWidth += f.charWidth(textData[charIndex < cIndex ? charIndex : cIndex - 1]);
				}
				
				// 结束这一行
				if(charIndex >= cIndex && !pageBreak)
				{
					lineEndIndex=cIndex;
				}
				pageBreak = false;
				lineEnd[rowIndex - 1] = lineEndIndex;
				
				heightLeft += lineSpacing;
			}
		}
		
		this.lineStart = new int[rowIndex];
		System.arraycopy(lineStart, 0, this.lineStart, 0, rowIndex);
		this.lineEnd = new int[rowIndex];
		System.arraycopy(lineEnd, 0, this.lineEnd, 0, rowIndex);
		this.pageStart = new int[pageIndex];
		System.arraycopy(pageStart, 0, this.pageStart, 0, pageIndex);
		this.pageBreaks = new int[breaksIndex];
		System.arraycopy(pageBreaks, 0, this.pageBreaks, 0, breaksIndex);
		
		rowCount = rowIndex;
		pageCount = pageIndex;
		pageHeight = rowIndex * lineSpacing + 10;
	}
	
	public final void load(String path, int sym, String playerName)
	{
		try
		{
		DataInputStream dis;
		dis =new DataInputStream("a".getClass().getResourceAsStream(path));
		char[] template = tagNames[sym];
		char[] tag;
		
		// Section 5's name is its letter followed by playerName.
		if(sym == 5){
			int plen = playerName.length();
			tag = new char[plen + template.length];
			System.arraycopy(template, 0, tag, 0, template.length);
			System.arraycopy(playerName.toCharArray(), 0, tag, template.length, plen);
		} else {		
			tag = new char[template.length];
			System.arraycopy(template, 0, tag, 0, tag.length);
		}
		
		int tagLength = tag.length;
		char[] tagIn = new char[10];
		char[] textIn = new char[2048];
		
		int tagInIndex = 0;
		int textInIndex = 0;
		boolean read = false;
		boolean finish = false;
		boolean in = false;
		
		int c;
		// 跳过第一个字符
		readChar(dis);
		// Collects the characters after the first closing tag that matches the name, up to the
		// next matching closing tag. CR and LF are dropped, and the section must fit in 2048
		// characters.
		try { while(true) { if(((c = readChar(dis)) != '\n') &&  c != '\r')
		{
			if(c == '<')
			{
				
				c = readChar(dis);
				
				// 闭合
				if(c == '/')
				{
					do
					{
						tagIn[tagInIndex++] = readChar(dis);
					} while(tagIn[tagInIndex - 1] != '>');

					// 闭合符
					tagInIndex--;
					int i = 0;

					// 闭合
					if(tagInIndex == tagLength)
					{
						while(i < tagInIndex)
						{
							if(tagIn[i] != tag[i]) {
								tagInIndex = 0; 
								break;
							}
							i++;
						}

						if(tagInIndex != 0)
						{
							if(read)
							{
								finish = true;
							}
							else
							{
								read = true;
							}
						}
					}

					tagInIndex = 0;
				}
			}
			else if(read)
			{
				in = true;
			}

			if(read && in)
			{
				if(finish)
				{
					break;
				}
				else
				{
					textIn[textInIndex++] = (char)c;
				}
			}
		}}}catch(EOFException e) {}

		// Reaching the end of the stream also ends the scan, and the collected characters are
		// kept.
		dis.close();
		text = null;
		textLength = (textInIndex);
		text = new char[textLength];
		System.arraycopy(textIn, 0, text, 0, textLength);
		System.gc();
		
		}
		catch(IOException e) {
			// A read failure surfaces as IllegalArgumentException and leaves text unchanged.
			throw new IllegalArgumentException();
		}
	}
	
	public static final char readChar(DataInputStream dis)
	throws IOException {
		int ch1 = dis.read();
		int ch2 = dis.read();
		// A missing byte (read gives -1) makes the OR negative and ends the stream with
		// EOFException.
		if((ch1 | ch2) < 0)
			throw new EOFException();
		// The low byte comes first, so bytes 0x41, 0x00 give 'A'.
		return (char)((ch2 << 8) + (ch1 << 0));
	}
	
}
