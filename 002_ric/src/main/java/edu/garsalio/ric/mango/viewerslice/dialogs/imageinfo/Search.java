/*
 * Finds every case-insensitive occurrence of a string in a Swing Document and returns their start
 * offsets in document order. It implements Callable so it can run on another thread. call fills
 * dataOffsets by scanning each child of the root element as a separate line, so a pattern is
 * matched within one line's text.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.imageinfo;

import edu.garsalio.ric.utilities.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;

public class Search implements Callable<List<Integer>>
{
	private List<Integer> dataOffsets;
    private final Document document;
    private final String searchString;
	

    protected Search(Document document, String searchString)
    {
        this.document = document;
        // Lowercased once here; each line is lowercased in search, which makes matching ignore
        // case.
        this.searchString = searchString.toLowerCase();
    }


    @Override
    public List<Integer> call()
    {
        search();
        
        return dataOffsets;
    }


    private void search()
    {
        List<Integer> lineOffsets = new ArrayList<Integer>();
        dataOffsets = new ArrayList<Integer>();

        Element element = document.getDefaultRootElement();
        int elementCount = element.getElementCount();

        //collect the line offsets: start of each element representing a line
        // + end of the last element
        for (int i = 0; i < elementCount; ++i)
        {
        	lineOffsets.add(element.getElement(i).getStartOffset());
        }

        // The last element's end offset closes the final range; line starts 0, 15 and 30 with end
        // 42 give ranges 0–15, 15–30 and 30–42.
        lineOffsets.add(element.getElement(element.getElementCount() - 1).getEndOffset()); 

        int count = 0;

        while (count < lineOffsets.size() - 1)
        {
            int lsOffset = lineOffsets.get(count);
            int leOffset = lineOffsets.get(count + 1); 
            ++count;

            String line;             
            Segment seg = new Segment();

            try
            {
            	document.getText(lsOffset, leOffset - lsOffset, seg);
        	}
            catch (BadLocationException ex)
            {
            	// On failure the segment stays empty, so that line yields no matches.
            	AppLogger.warn(ex);
            }

            line = seg.toString().toLowerCase();

            int mark = 0;

            while ((mark = line.indexOf(searchString, mark)) > -1)
            {
                dataOffsets.add(lsOffset + mark);
                // Skipping past each match keeps matches from overlapping: "aa" in "aaaa" yields 0
                // and 2, not 1.
                mark += searchString.length();
            }
        }
    }
}
