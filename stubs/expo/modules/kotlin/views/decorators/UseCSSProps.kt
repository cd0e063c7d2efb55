// Stand-in for the Expo modules core host (not served by any reachable registry): the view-definition
// decorator for CSS props, written from this project's callers.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

/**
 * Adds no props here, whereas Expo's decorator registers CSS style props on the view.
 */
fun ViewDefinitionBuilder<*>.UseCSSProps() {}
