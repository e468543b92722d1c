/*
 * Accumulates text for a parser in one of two modes. Shared mode reads a caller-owned array
 * through inputBuffer, inputStart and inputLength; segment mode uses owned storage made of
 * completed segments plus a partly filled currentSegment. A negative inputStart selects segment
 * mode. Appends go through ensureSpaceForAppend, finishCurrentSegment, startNewSegment or
 * expandCurrentSegment, which grow storage by about half each time within fixed bounds. Readers
 * such as contentsAsString, contentsAsArray and the number parsers assemble the content on demand
 * and cache the string or array form until the next reset.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import com.fasterxml.jackson.core.io.NumberInput;
import com.fasterxml.jackson.core.util.BufferRecycler;

public final class TextBuffer {

    /**
     * Shared zero-length result, returned for empty content instead of a new array.
     */
    public static final char[] emptyChars = new char[0];
    public final BufferRecycler bufferRecycler;
    /**
     * Completed segments in order; size holds the sum of their full lengths.
     */
    public ArrayList<char[]> segments;
    public char[] inputBuffer;
    public int inputLength;
    /**
     * A new instance has inputStart 0, so it reports shared mode with length 0 until reset,
     * resetWithArray or emptyAndGetCurrentSegment runs.
     */
    public int inputStart;
    public char[] resultArray;
    public String resultString;
    public char[] currentSegment;
    public int currentSegmentSize;
    public int size;
    /**
     * Set once a segment has been added; it lets reset skip clearing an empty list.
     */
    public boolean hasSegments;

    public TextBuffer(BufferRecycler br) {
        bufferRecycler = br;
    }

    public final char[] allocCharBuffer(int size) {
        if (bufferRecycler != null) {
            return bufferRecycler.allocCharBuffer(2, size);
        }

        // Without a recycler the minimum is 1000 chars, so allocCharBuffer(0) returns a
        // char[1000].
        if (size < 1000) {
            size = 1000;
        }

        return new char[size];
    }

    public final void clearSegments() {
        hasSegments = false;
        // Only reached when hasSegments is true, which is set after segments is created, so the
        // list is not null here.
        segments.clear();
        size = (currentSegmentSize = 0);
    }

    public char[] contentsAsArray() {
        char[] result;

        result = resultArray;
        // Sources are checked in order: cached array, cached string, shared input, then segments.
        // The result is cached for later calls.
        if (result == null) {
            if (resultString != null) {
                resultArray = (result = resultString.toCharArray());
                return result;
            }

            // Shared input array: copy out the used range
            if (inputStart >= 0) {
                if (inputLength < 1) {
                    return (resultArray = emptyChars);
                }

                if (inputStart == 0) {
                    result = Arrays.copyOf(inputBuffer, inputLength);
                } else {
                    result = Arrays.copyOfRange(inputBuffer, inputStart, inputStart + inputLength);
                }

            } else { // got data via segments, need to combine
                int size = size();

                if (size < 1) {
                    result = emptyChars;
                } else {
                    int offset = 0;

                    result = new char[size];

                    if (segments != null) {
                        for (int i = 0, len = segments.size(); i < len; i++) {
                            char[] curr = segments.get(i);
                            int currLen = curr.length;

                            // Completed segments are copied at full length, matching how size
                            // counts them.
                            System.arraycopy(curr, 0, result, offset, currLen);
                            offset += currLen;
                        }
                    }

                    System.arraycopy(currentSegment, 0, result, offset, currentSegmentSize);
                }
            }

            resultArray = result;
        }

        return result;
    }

    public BigDecimal contentsAsDecimal() {
        if (resultArray != null) {
            return NumberInput.parseBigDecimal(resultArray, 0, resultArray.length);
        }
        if ((inputStart >= 0) && inputBuffer != null) {
            return NumberInput.parseBigDecimal(inputBuffer, inputStart, inputLength);
        }

        // With no completed segments the digits sit in currentSegment and are parsed in place,
        // without a copy.
        if ((size == 0) && (currentSegment != null)) {
            return NumberInput.parseBigDecimal(currentSegment, 0, currentSegmentSize);
        }

        char[] contents = contentsAsArray();
        return NumberInput.parseBigDecimal(contents, 0, contents.length);
    }

    /**
     * When neg is true the first char, the minus sign, is skipped and the result negated, so -42
     * parses 42 and returns -42. Only the shared input or the current segment is read, so the
     * digits must not span completed segments.
     */
    public int contentsAsInt(boolean neg) {
        if ((inputStart >= 0) && inputBuffer != null) {
            if (neg) {
                return -NumberInput.parseInt(inputBuffer, inputStart + 1, inputLength - 1);
            }

            return NumberInput.parseInt(inputBuffer, inputStart, inputLength);
        }

        if (neg) {
            return -NumberInput.parseInt(currentSegment, 1, currentSegmentSize - 1);
        }

        return NumberInput.parseInt(currentSegment, 0, currentSegmentSize);
    }

    public String contentsAsString() {
        String result = resultString;

        if (result == null) {
            if (resultArray != null) {
                resultString = (result = new String(resultArray));
            } else {
                if (inputStart >= 0) {
                    if (inputLength < 1) {
                        return (resultString = "");
                    }

                    resultString = new String(inputBuffer, inputStart, inputLength);
                } else {
                    int segLen = size;
                    int currLen = currentSegmentSize;

                    if (segLen == 0) {
                        resultString = ((currLen != 0) ? new String(currentSegment, 0, currLen) : "");
                    } else {
                        // Presized to the exact total so that the builder never regrows.
                        StringBuilder sb = new StringBuilder(segLen + currLen);

                        if (segments != null) {
                            for (int i = 0, len = segments.size(); i < len; i++) {
                                char[] curr = segments.get(i);
                                sb.append(curr, 0, curr.length);
                            }
                        }

                        sb.append(currentSegment, 0, currentSegmentSize);

                        resultString = sb.toString();
                    }
                }
            }

            result = resultString;
        }

        return result;
    }

    /**
     * Switches to segment mode and hands back the current segment for the caller to fill from
     * index 0; an existing segment is reused rather than reallocated.
     */
    public char[] emptyAndGetCurrentSegment() {
        inputStart = -1;
        currentSegmentSize = (inputLength = 0);
        inputBuffer = null;
        resultArray = null;
        resultString = null;

        if (hasSegments) {
            clearSegments();
        }

        char[] buf = currentSegment;

        if (buf == null) {
            currentSegment = (buf = allocCharBuffer(0));
        }

        return buf;
    }

    public final void finishCurrentSegment() {
        if (segments == null) {
            segments = new ArrayList<char[]>();
        }

        char[] curr = currentSegment;
        hasSegments = true;
        segments.add(curr);
        // The full array length is counted, so this must only follow a completely filled segment.
        size += curr.length;
        currentSegmentSize = 0;

        int oldLen = curr.length;
        // The next segment is 1.5 times the old one, clamped to 1000..262144: 1000 gives 1500, and
        // 200000 gives 262144.
        int newLen = oldLen + (oldLen >> 1);

        if (newLen < 1000) {
            newLen = 1000;
        } else if (newLen > 262144) {
            newLen = 262144;
        }

        currentSegment = new char[newLen];
    }

    public char[] expandCurrentSegment() {
        char[] curr = currentSegment;
        int len = curr.length;
        // Grows in place and keeps the contents: 1000 becomes 1500. Past 262144 the growth drops
        // to a quarter, so 200000 becomes 250000 rather than 300000.
        int newLen = (len >> 1) + len;

        if (newLen > 262144) {
            newLen = len + (len >> 2);
        }

        return (currentSegment = Arrays.copyOf(curr, newLen));
    }

    /**
     * Same bookkeeping as finishCurrentSegment, but it returns the fresh segment to write into.
     */
    public char[] startNewSegment() {
        if (segments == null) {
            segments = new ArrayList<char[]>();
        }

        hasSegments = true;
        segments.add(currentSegment);

        int oldLen = currentSegment.length;
        size += oldLen;
        currentSegmentSize = 0;
        int newLen = oldLen + (oldLen >> 1);

        if (newLen < 1000) {
            newLen = 1000;
        } else if (newLen > 262144) {
            newLen = 262144;
        }

        return (currentSegment = new char[newLen]);
    }

    public char[] ensureSpaceForAppend() {
        if (inputStart >= 0) {
            // Shared input is copied into owned storage with room for one more char before
            // anything is appended.
            ensureCapacity(1);
        } else {
            char[] curr = currentSegment;

            if (curr == null) {
                currentSegment = allocCharBuffer(0);
            } else {
                // A full segment moves to the list and a larger empty one replaces it; the caller
                // writes at currentSegmentSize.
                if (currentSegmentSize >= curr.length) {
                    finishCurrentSegment();
                }
            }
        }

        return currentSegment;
    }

    /**
     * Returns the backing array without copying. Pair it with getTextOffset and size, because a
     * shared array or the current segment can be longer than the content.
     */
    public char[] getContentsArray() {
        if (inputStart >= 0) {
            return inputBuffer;
        }
        if (resultArray != null) {
            return resultArray;
        }
        if (resultString != null) {
            return resultArray = resultString.toCharArray();
        }

        if (!hasSegments) {
            char[] curr = currentSegment;
            return (curr == null) ? emptyChars : curr;
        }

        return contentsAsArray();
    }

    public int getTextOffset() {
        return inputStart >= 0 ? inputStart : 0;
    }

    /**
     * Unlike emptyAndGetCurrentSegment, this keeps the current segment but does not allocate one.
     */
    public void reset() {
        inputStart = -1;
        currentSegmentSize = (inputLength = 0);
        inputBuffer = null;
        resultArray = null;
        resultString = null;

        if (hasSegments) {
            clearSegments();
        }
    }

    /**
     * The caller's array is referenced, not copied, so it must stay unchanged while this buffer
     * uses it.
     */
    public void resetWithArray(char[] buf, int start, int len) {
        resultString = null;
        resultArray = null;
        inputBuffer = buf;
        inputStart = start;
        inputLength = len;

        if (hasSegments) {
            clearSegments();
        }
    }

    public int size() {
        // The length comes from the shared range, the cached array, the cached string, or
        // completed plus current segment sizes, in that order.
        if (inputStart >= 0) {
            return inputLength;
        }

        char[] resultArray = this.resultArray;
        return resultArray != null ? resultArray.length
                                   : ((resultString != null) ? resultString
            .length() : (size + currentSegmentSize));
    }

    @Override
    public String toString() {
        return contentsAsString();
    }

    /**
     * Leaves shared mode by copying the used range to the start of currentSegment. For example,
     * inputLength 5 and extra 1 need 6 chars, so without a recycler a char[1000] is allocated and
     * currentSegmentSize becomes 5. Must be called in shared mode, because start is used as the
     * source offset.
     */
    public final void ensureCapacity(int extra) {
        int first = inputLength;
        inputLength = 0;

        char[] curr = inputBuffer;
        inputBuffer = null;

        int start = inputStart;
        inputStart = -1;

        int needed = first + extra;
        char[] buf = currentSegment;

        if ((buf == null) || (needed > buf.length)) {
            currentSegment = (buf = allocCharBuffer(needed));
        }

        if (first > 0) {
            System.arraycopy(curr, start, buf, 0, first);
        }

        // No completed segments exist after the switch, so size restarts at 0.
        size = 0;
        currentSegmentSize = first;
    }
}
