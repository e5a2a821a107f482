-- Stand-in for the LP system's data: tender codes and a few rows of the detail tables.
-- Tenders 30, 44 and 82 are flagged for encryption, 10 (cash) is not.

INSERT INTO tender_codes VALUES ('10', 1, 'cash', 'CA', '0');
INSERT INTO tender_codes VALUES ('30', 3, 'credit card', 'CR', '1');
INSERT INTO tender_codes VALUES ('44', 4, 'debit card', 'CR', '1');
INSERT INTO tender_codes VALUES ('82', 8, 'gift card', 'CR', '1');

INSERT INTO credit_detail VALUES (1, 101, DATE '2026-03-02', 1, 1001, 1, '30', '4111111111111111', 'N');
INSERT INTO credit_detail VALUES (1, 101, DATE '2026-03-02', 1, 1002, 1, '30', '004111111111111111', 'N');
INSERT INTO credit_detail VALUES (1, 102, DATE '2026-03-03', 2, 2001, 1, '44', '5500000000000004', NULL);

INSERT INTO tender_detail VALUES (1, 101, DATE '2026-03-02', 1, 1001, 2, '30', '4111111111111111', 'N');
INSERT INTO tender_detail VALUES (1, 101, DATE '2026-03-02', 1, 1003, 1, '10', '0', 'N');
INSERT INTO tender_detail VALUES (1, 102, DATE '2026-03-03', 2, 2002, 1, '82', '6011111111111117', 'N');

INSERT INTO app_void_detail VALUES (1, 101, DATE '2026-03-02', 1, 1004, 7, '378282246310005', 1, 'N');
INSERT INTO app_void_detail VALUES (1, 102, DATE '2026-03-03', 2, 2003, 3, '0', 0, NULL);
