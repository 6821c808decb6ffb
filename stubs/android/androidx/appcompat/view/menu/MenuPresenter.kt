// Stand-in for androidx appcompat's MenuPresenter.Callback and MenuBuilder, which only Google's Maven serves:
// just the types TextInputDelegate takes.
package androidx.appcompat.view.menu

interface MenuPresenter {
    interface Callback {
        fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean)
        fun onOpenSubMenu(subMenu: MenuBuilder): Boolean
    }
}

open class MenuBuilder
