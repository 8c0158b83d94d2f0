package props.access

import kotlin.reflect.KProperty as PropertyRef

/**
 * Defines delegate for property getter
 */
interface ReadOnlyProperty<in TOwner, out TValue> {

  /**
   * Fetch property value
   */
  fun getValue(thisRef: TOwner, property: PropertyRef<*>): TValue
}
