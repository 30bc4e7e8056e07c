// The resource holders the screens import: each is the app's R class for one resource type.
package app.signin

typealias BoolRes = R.bool
typealias ColorRes = R.color
typealias DimenRes = R.dimen
typealias DrawableRes = R.drawable
typealias FontRes = R.font
typealias IdRes = R.id
typealias LayoutRes = R.layout
typealias MenuRes = R.menu
typealias StringRes = R.string
typealias StyleResources = R.style
typealias XmlRes = R.xml
