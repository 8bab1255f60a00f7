package com.lc.ibps.base.framework.validation.handler.impl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;

import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;

/**
 * 唯一办理校验：同一对象同时只能由一个请求办理。办理权是Redis中的一个键（最长保留30分钟），
 * 各进程共享；已被占用时抛出HandlingTaskException。
 */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {
	private static final String KEY_PREFIX = "ibps:bpmn:handling:";
	private static final Duration MAX_HOLD = Duration.ofMinutes(30);

	private final RedissonClient redissonClient;
	private final UnaryOperator<String> guardKeyOf;
	private final String token = UUID.randomUUID().toString();
	private final List<String> held = new ArrayList<>();

	/**
	 * @param guardKeyOf maps a validated key to the key that is guarded (e.g. an instance to its
	 * top-level instance)
	 */
	public UniqueHandlerValidation(RedissonClient redissonClient, UnaryOperator<String> guardKeyOf) {
		this.redissonClient = redissonClient;
		this.guardKeyOf = guardKeyOf;
	}

	/**
	 * A null key (nothing to guard) passes.
	 */
	@Override
	public void validate(String key) {
		if (key == null) {
			return;
		}
		String guardKey = KEY_PREFIX + guardKeyOf.apply(key);
		if (held.contains(guardKey)) {
			return;
		}
		RBucket<String> bucket = redissonClient.getBucket(guardKey, StringCodec.INSTANCE);
		if (!bucket.setIfAbsent(token, MAX_HOLD)) {
			throw new HandlingTaskException(String.format("流程实例【%s】正在办理中，请稍后再试", key));
		}
		held.add(guardKey);
	}

	@Override
	public void processAfterInvoke() {
		for (String guardKey : held) {
			// Deletes the key only while it still carries this validator's token.
			redissonClient.getBucket(guardKey, StringCodec.INSTANCE).compareAndSet(token, null);
		}
		held.clear();
	}
}
