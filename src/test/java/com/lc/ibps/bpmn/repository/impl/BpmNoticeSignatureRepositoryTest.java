/*
 * Checks the notice, receiver and signature repositories against rows written directly into the
 * default data source. Each test instance has one unique id, used as the notice id, the notify_id
 * of two receivers and the def_id of two signature settings. Receiver and signature row ids are
 * that id with a or b appended. Rows are inserted before each test and deleted by that id
 * afterwards.
 */
package com.lc.ibps.bpmn.repository.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.config.BpmnAsyncConfiguration;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyPo;
import com.lc.ibps.bpmn.repository.BpmOperNotifyRecerRepository;
import com.lc.ibps.bpmn.repository.BpmOperNotifyRepository;
import com.lc.ibps.bpmn.repository.BpmSignatureRepository;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Notices with their receivers, signature settings.
 */
@SpringJUnitConfig(BpmnAsyncConfiguration.class)
class BpmNoticeSignatureRepositoryTest {
	@Autowired
	BpmOperNotifyRepository notifyRepository;
	@Autowired
	BpmOperNotifyRecerRepository recerRepository;
	@Autowired
	BpmSignatureRepository signatureRepository;
	@Autowired
	JdbcTemplateProvider provider;
	JdbcTemplate jdbc;
	String id = UniqueIdUtil.getId();

	@BeforeEach
	void rows() {
		jdbc = provider.getJdbcTemplate("dataSourceDefault");
		jdbc.update("insert into bpm_oper_notify (id, title) values (?, ?)", id, "通知");
		// Receiver r1 has not read the notice (N), while r2 has (Y).
		jdbc.update("insert into bpm_oper_notify_recer (id, notify_id, receiver_id, is_read) values (?, ?, ?, ?), (?, ?, ?, ?)",
				id + "a", id, "r1", "N", id + "b", id, "r2", "Y");
		// Node n1 is set to sign by hand and node n2 by image.
		jdbc.update("insert into bpm_signature (id, def_id, node_id, type) values (?, ?, ?, ?), (?, ?, ?, ?)",
				id + "a", id, "n1", "hand", id + "b", id, "n2", "image");
	}

	@AfterEach
	void clean() {
		jdbc.update("delete from bpm_oper_notify where id = ?", id);
		// Receivers and signatures are deleted by their parent id, which removes both the a and b
		// rows.
		jdbc.update("delete from bpm_oper_notify_recer where notify_id = ?", id);
		jdbc.update("delete from bpm_signature where def_id = ?", id);
	}

	@Test
	void noticeWithReceivers() {
		BpmOperNotifyPo po = notifyRepository.loadCascade(id);
		assertEquals("通知", po.getTitle());
		assertEquals(2, po.getBpmOperNotifyRecerPoList().size());
		// Receivers are expected to come back in a stable order, with r2 second.
		assertEquals("r2", recerRepository.findByMainId(id).get(1).getReceiverId());
		assertEquals("N", notifyRepository.isRead(id, "r1"));
		// A receiver with no row, r3, is expected to read as Y rather than null.
		assertEquals("Y", notifyRepository.isRead(id, "r3"));
		// A blank id and an unknown id both load as null.
		assertNull(notifyRepository.loadCascade(""));
		assertNull(notifyRepository.loadCascade(id + "x"));
	}

	@Test
	void signatureSettings() {
		assertEquals(2, signatureRepository.findByDefId(id).size());
		assertEquals("n2", signatureRepository.findByDefIdNodeId(id, "n2").get(0).getNodeId());
		// A node with a setting reports signature true plus its type. A node without one reports
		// only signature false.
		assertEquals(Map.of("signature", true, "signatureType", "hand"), signatureRepository.approveMessage(id, "n1"));
		assertEquals(Map.of("signature", false), signatureRepository.approveMessage(id, "n3"));
	}
}
