/*
 * Orders resource table entries by ascending id.
 */
package hydraulic.conveyor.win

class PEResourceEditorFormatToBufferLambdaInlinedSortedByClosure30x1 : Comparator<PEResourceEditor.Table.Entry> {
    override fun compare(o1: PEResourceEditor.Table.Entry, o2: PEResourceEditor.Table.Entry): Int {
        // A null id counts as 0, so it ties with an entry whose id is 0.
        val o1Id = o1.id ?: 0
        val o2Id = o2.id ?: 0
        return o1Id compareTo o2Id
    }
}
