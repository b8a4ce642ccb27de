/*
 * Gives every Context one preferences DataStore file named CouponDataStore, exposed to other code
 * through couponDataStore.
 */
package jp.gartador.rakuen.omiseapp.data.model.coupon

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps a single instance per process for this file name. Two DataStores open on one
 * file are not allowed.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "CouponDataStore"
)

val Context.couponDataStore: DataStore<Preferences> get() = dataStore
