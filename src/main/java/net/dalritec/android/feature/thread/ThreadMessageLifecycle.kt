/*
 * The three states a thread message can be in: active, edited or deleted.
 */
package net.dalritec.android.feature.thread

enum class ThreadMessageLifecycle {
    Active,
    Edited,
    Deleted,
}
