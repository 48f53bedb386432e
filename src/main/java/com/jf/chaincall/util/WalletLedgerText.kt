/*
 * Turns wallet ledger codes into readable labels and formats amounts with a sign taken from the
 * change direction. Each function is independent, and the amount text itself comes from
 * Money.yuan.
 */
package com.jf.chaincall.util

import kotlin.math.abs

/** 把钱包流水的业务编码展示为可读文案。 */
object WalletLedgerText {
    /**
     * Keys are exact uppercase codes, and lookup is case-sensitive after trimming.
     */
    private val NAMES = mapOf(
        "COMPANY_RECHARGE" to "公司客户充值", "RECHARGE" to "在线充值",
        "LEAD_CONSUME" to "线索消耗扣费", "TASK_PUBLISH" to "发布任务扣费",
        "CALL_SETTLE" to "外呼结果计费", "SMS_SETTLE" to "短信结果计费",
        "CLAIM_SELF" to "话务佣金", "SMS_COMMISSION" to "短信佣金",
        "COMMISSION_L1" to "直推分润", "COMMISSION_L2" to "二级分润",
        "COMMISSION_L3" to "三级分润", "COMMISSION_L4" to "四级分润",
        "PLATFORM_GROSS" to "平台毛利", "SETTLE_REVERSE" to "结算冲正",
        "RECEIVABLE_OFFSET" to "应收冲销", "BUDGET_FREEZE" to "任务预算冻结",
        "BUDGET_UNFREEZE" to "任务预算解冻", "COMMISSION_RELEASE" to "佣金解冻",
        "COMMISSION_CLAWBACK" to "佣金扣回", "PLATFORM_GROSS_REVERSE" to "平台毛利回收",
        "SETTLE_WRITEOFF" to "窗口外赔付退款", "PLATFORM_WRITEOFF" to "平台承担赔付",
        "PLATFORM_SUBSIDY" to "平台承担", "PLATFORM_SUBSIDY_REVERSE" to "平台承担退回",
        "WITHDRAW_PENDING" to "提现申请", "WITHDRAW_SUCCESS" to "提现成功",
        "WITHDRAW_REFUND" to "提现退回", "ADJUST_IN" to "调账增加", "ADJUST_OUT" to "调账减少"
    )

    /**
     * Null or blank input becomes the default label, which is not a key, so it is returned
     * unchanged. An unlisted COMMISSION_L5 gives "第5级分润", and any other unknown code is returned
     * as-is.
     */
    fun bizName(bizType: String?) = bizType?.trim().orEmpty().ifEmpty { "资金变动" }.let { code ->
        NAMES[code] ?: code.removePrefix("COMMISSION_L")
            .takeIf { code.startsWith("COMMISSION_L") && it.toIntOrNull() != null }
            ?.let { "第${it}级分润" } ?: code
    }

    /**
     * The comparison ignores case, and null gives false.
     */
    fun isIncome(changeDir: String?) = changeDir.equals("IN", true)

    /**
     * Every direction other than IN, including null, gets a minus sign. The amount's own sign is
     * dropped and null counts as zero, so ("OUT", -12.5) gives "-" followed by Money.yuan(12.5).
     */
    fun signedAmount(changeDir: String?, amount: Double?) =
        (if (isIncome(changeDir)) "+" else "-") + Money.yuan(abs(amount ?: 0.0))
}
