/* Stand-in for RxPermissions' Permission (see RxPermissions.kt): one permission's name and the user's answer. */
package com.tbruyelle.rxpermissions2

class Permission(val name: String, val granted: Boolean)
