package props.access

import kotlin.reflect.KProperty as PropertyRef

/**
 * Defines delegate for property setter
 */
interface ReadWriteProperty<TOwner, TValue>: ReadOnlyProperty<TOwner, TValue> {

  /**
   * Redeclared here because TValue is invariant, since setValue also takes it.
   */
  override fun getValue(thisRef: TOwner, property: PropertyRef<*>): TValue

  /**
   * Sets property value
   */
  fun setValue(thisRef: TOwner, property: PropertyRef<*>, value: TValue)
}
