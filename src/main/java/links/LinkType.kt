/*
 * A closed set of link kinds, where PDF is the only document kind.
 */
package links

sealed interface LinkType {
    sealed interface Document : LinkType {
        object Pdf : Document
    }

    object Other : LinkType
}
