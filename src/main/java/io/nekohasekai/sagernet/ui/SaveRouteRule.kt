/*
 * Persists an edited route rule: a null original means the entity is created, otherwise the entity
 * updates the stored rule.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase

suspend fun saveRouteRule(rule: RuleEntity?, entity: RuleEntity) {
    if (rule == null) SagerDatabase.rulesDao.createRule(entity)
    else SagerDatabase.rulesDao.updateRule(entity)
}
