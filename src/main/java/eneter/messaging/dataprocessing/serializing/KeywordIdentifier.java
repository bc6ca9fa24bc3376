/*
 * Spots keywords in a character stream fed one char at a time, with a separate match cursor for
 * each keyword. evaluate pushes the char to every keyword and reports the index of one that has
 * just completed. reset sets every cursor back to zero, so a new stream starts without leftover
 * partial matches.
 */
package eneter.messaging.dataprocessing.serializing;

class KeywordIdentifier
{
	public KeywordIdentifier(String[] keywords)
	{
		myKeywords = new TKeyword[keywords.length];
        for (int i = 0; i < keywords.length; ++i)
        {
            myKeywords[i] = new TKeyword(keywords[i]);
        }
	}
	
	public void reset()
	{
		for (TKeyword k : myKeywords)
        {
            k.reset();
        }
	}

	/**
	 * Returns the lowest index among the keywords that this char completes, or -1. With the
	 * keywords {"ab","b"}, feeding 'a' and then 'b' completes both, and 0 is returned.
	 */
	public int evaluate(char ch)
	{
        // Every keyword sees the char, so each one's progress stays current.
        int result = -1;
        for (int i = 0; i < myKeywords.length; ++i)
        {
            // The evaluate call comes before the result check, so later keywords still advance
            // after an earlier one has matched.
            if (myKeywords[i].evaluate(ch) && result == -1)
            {
                result = i;
            }
        }

        return result;
	}
	
	private TKeyword[] myKeywords;

    private class TKeyword
    {
        public TKeyword(String keyword)
        {
            myKeyword = keyword;
            myIdx = 0;
        }

        public boolean evaluate(char ch)
        {
            boolean isTypeIdentified = false;
            // On a mismatch the cursor goes back to 0, so a keyword counts only when its chars
            // arrive consecutively.
            boolean charFound = (myKeyword.charAt(myIdx) == ch);
            if (charFound)
            {
                ++myIdx;

                if (myIdx >= myKeyword.length())
                {
                    // The cursor wraps to 0 after a full match, so the same keyword can be
                    // detected again later in the stream.
                    myIdx = 0;
                    isTypeIdentified = true;
                }
            }
            else
            {
                myIdx = 0;
            }

            return isTypeIdentified;
        }

        public void reset()
        {
            myIdx = 0;
        }

        private final String myKeyword;
        private int myIdx;
    }
}
