/*
 * Yields the pieces of input.input between the matches found by input.finder, then the remainder
 * after the last match. hasNext and next share a lazy state in which computeNext fills
 * currentRange once per element. A positive input.limit caps the number of ranges.
 */
package regex

/**
 * An iterator over a sequence of the ranges of this match input.
 */
class MatchRangeIterator(private val input: MatchInput) : Iterator<IntRange> {
    /**
     * -1 means the range is not yet computed, 1 means currentRange holds the next range, and 0
     * means iteration is exhausted.
     */
    private var state = -1
    private var currentRange: IntRange? = null
    private var matchCount = 0
    private var nextStart = input.startIndex.coerceIn(0, input.input.length)
    private var nextSearchIndex = nextStart

    private fun computeNext() {
        if (nextSearchIndex < 0) {
            state = 0
            currentRange = null
            return
        }
        // With limit 2, the second range is the whole remainder, since matchCount reaches 2.
        if ((input.limit > 0 && ++matchCount >= input.limit) || nextSearchIndex > input.input.length) {
            state = 1
            currentRange = nextStart..input.input.lastIndex
            nextSearchIndex = -1
            return
        }
        val match = input.finder(input.input, nextSearchIndex)
        if (match == null) {
            state = 1
            currentRange = nextStart..input.input.lastIndex
            nextSearchIndex = -1
        } else {
            state = 1
            match.crop()
        }
    }

    override fun hasNext(): Boolean {
        if (state == -1) {
            computeNext()
        }
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) {
            computeNext()
        }
        if (state == 0) {
            throw NoSuchElementException()
        }
        val result = currentRange!!
        currentRange = null
        state = -1
        return result
    }

    /**
     * Reads the pair as start and length. A match at 3 of length 2 ends the piece at index 2, and
     * the search resumes at 5.
     */
    private fun Pair<Int, Int>.crop() {
        val (first, last) = this
        currentRange = nextStart until first
        nextStart = first + last
        // An empty match must advance the search by one to avoid matching the same spot again
        nextSearchIndex = if (last == 0) nextStart + 1 else nextStart
    }
}
