package hydraulic.conveyor.win

class PEResourceEditorFormatToBufferLambdaInlinedSortedByClosure30x1<T> : Comparator<PEResourceEditor.Table.Entry<T>> {
    override fun compare(o1: PEResourceEditor.Table.Entry<T>, o2: PEResourceEditor.Table.Entry<T>): Int {
        val o1Id = o1.id ?: 0
        val o2Id = o2.id ?: 0
        return o1Id compareTo o2Id
    }
}
