/*
 * Empty namespace objects that the font extension properties attach to.
 */
package com.valtavia.app.resources

internal object Res {
  internal object font

}
