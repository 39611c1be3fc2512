// Part of the Android-Week-View stand-in (see ../WeekView.kt): its threetenabp module. The core
// stand-in already speaks org.threeten.bp dates, so these only pass them on.
package com.alamkanak.weekview.threetenabp

import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEntity
import org.threeten.bp.LocalDateTime

abstract class WeekViewPagingAdapterThreeTenAbp<T> : WeekView.PagingAdapter<T>()

fun <T> WeekViewEntity.Event.Builder<T>.setStartTime(startTime: LocalDateTime) = apply { this.startTime = startTime }

fun <T> WeekViewEntity.Event.Builder<T>.setEndTime(endTime: LocalDateTime) = apply { this.endTime = endTime }

fun WeekView.scrollToDateTime(dateTime: LocalDateTime) = scrollToDate(dateTime.toLocalDate())
