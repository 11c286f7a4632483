/*
 * User entry among discovery results; apart from kind, userId and displayName, every field
 * defaults to null.
 */
package net.dalritec.android.core.model

data class DiscoveryUserDto(
    override val kind: String,
    val userId: String,
    val displayName: String,
    val nickname: String? = null,
    val username: String? = null,
    val statusText: String? = null,
    val avatarUrl: String? = null,
) : DiscoveryResultDto
