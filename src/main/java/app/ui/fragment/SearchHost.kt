/*
 * Empty marker interface that BaseSearchFragment implements; it declares no members.
 */
package app.ui.fragment

interface SearchHost {}
