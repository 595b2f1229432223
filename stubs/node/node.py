#!/usr/bin/env python3
"""Stand-in for the chain node that the agent probes: a JSON-RPC server over HTTP.

It makes a block every block time from its own state (state.json beside this file, read again
whenever the file changes): the validator whose turn it is mines with difficulty 2; when that
validator is offline another one mines with difficulty 1, and now and then two such blocks stand
at one height (a fork). eth_call to the three system contracts is decoded and answered,
ABI-encoded, from the same state.

    python3 stubs/node/node.py [--port 8545] [--state stubs/node/state.json]
"""
import argparse
import hashlib
import json
import os
import random
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VALIDATORS = "0x000000000000000000000000000000000000f000"
PUNISH = "0x000000000000000000000000000000000000f001"
PROPOSAL = "0x000000000000000000000000000000000000f002"

# First four bytes of keccak256 of each function signature.
CURRENT_VALIDATOR_SET = "0x6969a25c"     # currentValidatorSet(uint256)
HIGHEST_VALIDATORS_SET = "0x4b3d500b"    # highestValidatorsSet(uint256)
TOTAL_STAKE = "0x8b0e9f3f"               # totalStake()
TOTAL_JAILED_HB = "0x1303f7cf"           # totalJailedHB()
GET_VALIDATOR_INFO = "0x8a11d7c9"        # getValidatorInfo(address)
GET_PUNISH_VALIDATORS_LEN = "0xe0d8ea53"  # getPunishValidatorsLen()
PUNISH_VALIDATORS = "0xf62af26c"         # punishValidators(uint256)
PASS = "0x82c4b3b2"                      # pass(address)

ZERO_HASH = "0x" + "0" * 64


class RpcError(Exception):
    pass


class Chain:
    def __init__(self, state_path):
        self.state_path = state_path
        self.state = {}
        self.mtime = None
        self.lock = threading.Lock()
        self.blocks = {}        # hash -> block
        self.canonical = []     # block hashes of the chain, by height
        self.made = []          # every block hash in the order made, forks included
        self.filters = {}       # filter id -> position in made
        self.next_filter = 1
        self.reload()
        self.add_block(self.new_block(None, self.state["currentValidators"][0], 2, 0))

    def reload(self):
        mtime = os.stat(self.state_path).st_mtime
        if mtime == self.mtime:
            return
        try:
            with open(self.state_path) as f:
                state = json.load(f)
        except ValueError as e:
            print("state file not read: %s" % e, file=sys.stderr)
            return
        self.state, self.mtime = state, mtime
        print("state loaded from %s" % self.state_path, flush=True)

    def new_block(self, parent, miner, difficulty, salt):
        number = 0 if parent is None else int(parent["number"], 16) + 1
        parent_hash = ZERO_HASH if parent is None else parent["hash"]
        low, high = self.state.get("transactionCountRange", [0, 5])
        now = int(time.time())
        block_hash = "0x" + hashlib.sha256(("%s:%d:%s:%d:%d" % (parent_hash, number, miner, now, salt)).encode()).hexdigest()
        txs = ["0x" + hashlib.sha256(("%s:%d" % (block_hash, i)).encode()).hexdigest()
               for i in range(random.randint(low, high))]
        return {
            "number": hex(number), "hash": block_hash, "parentHash": parent_hash, "miner": miner,
            "difficulty": hex(difficulty), "totalDifficulty": hex(number * 2), "timestamp": hex(now),
            "transactions": txs, "extraData": "0x", "gasUsed": hex(21000 * len(txs)), "gasLimit": hex(30000000),
            "nonce": "0x0000000000000000", "sha3Uncles": ZERO_HASH, "logsBloom": "0x" + "0" * 512,
            "transactionsRoot": ZERO_HASH, "stateRoot": ZERO_HASH, "receiptsRoot": ZERO_HASH,
            "size": hex(600), "uncles": [],
        }

    def add_block(self, block, canonical=True):
        self.blocks[block["hash"]] = block
        self.made.append(block["hash"])
        if canonical:
            self.canonical.append(block["hash"])

    def produce(self):
        with self.lock:
            self.reload()
            head = self.blocks[self.canonical[-1]]
            validators = self.state["currentValidators"]
            offline = {v.lower() for v in self.state.get("offlineValidators", [])}
            number = int(head["number"], 16) + 1
            in_turn = validators[number % len(validators)]
            if in_turn.lower() not in offline:
                self.add_block(self.new_block(head, in_turn, 2, 0))
                return
            others = [v for v in validators if v.lower() not in offline]
            if not others:
                return
            miners = random.sample(others, 2 if len(others) > 1 and random.random() < 0.3 else 1)
            blocks = [self.new_block(head, m, 1, i) for i, m in enumerate(miners)]
            keep = random.randrange(len(blocks))
            for i, block in enumerate(blocks):
                self.add_block(block, i == keep)
            if len(blocks) > 1:
                print("fork at height %d, chain goes on from %s" % (number, blocks[keep]["hash"]), flush=True)

    def block_by_number(self, tag):
        if tag in ("latest", "pending"):
            return self.blocks[self.canonical[-1]]
        number = 0 if tag == "earliest" else int(tag, 16)
        return self.blocks[self.canonical[number]] if number < len(self.canonical) else None

    def call(self, to, data):
        selector, args = data[:10], data[10:]
        word = int(args[:64] or "0", 16)
        address = "0x" + args[24:64]
        s = self.state
        to = to.lower()
        if to == VALIDATORS and selector == CURRENT_VALIDATOR_SET:
            return encode(address_word(item(s["currentValidators"], word)))
        if to == VALIDATORS and selector == HIGHEST_VALIDATORS_SET:
            return encode(address_word(item(s["highestValidators"], word)))
        if to == VALIDATORS and selector == TOTAL_STAKE:
            return encode(uint_word(int(s["totalStake"])))
        if to == VALIDATORS and selector == TOTAL_JAILED_HB:
            return encode(uint_word(int(s["totalJailedHB"])))
        if to == VALIDATORS and selector == GET_VALIDATOR_INFO:
            info = {k.lower(): v for k, v in s["validatorInfo"].items()}.get(address.lower(), {})
            stakers = info.get("stakers", [])
            head = [address_word(info.get("feeAddr", "0x0")), uint_word(info.get("status", 0)),
                    uint_word(int(info.get("coins", 0))), uint_word(int(info.get("hbIncoming", 0))),
                    uint_word(int(info.get("totalJailedHB", 0))), uint_word(int(info.get("lastWithdrawProfitsBlock", 0))),
                    uint_word(7 * 32)]
            return encode(*head, uint_word(len(stakers)), *[address_word(a) for a in stakers])
        if to == PUNISH and selector == GET_PUNISH_VALIDATORS_LEN:
            return encode(uint_word(len(s["punishedValidators"])))
        if to == PUNISH and selector == PUNISH_VALIDATORS:
            return encode(address_word(item(s["punishedValidators"], word)))
        if to == PROPOSAL and selector == PASS:
            passes = {a.lower() for a in s.get("proposalPasses", [])}
            return encode(uint_word(1 if address.lower() in passes else 0))
        raise RpcError("execution reverted: unknown function %s on %s" % (selector, to))

    def handle(self, method, params):
        with self.lock:
            self.reload()
            s = self.state
            if method == "eth_blockNumber":
                return hex(len(self.canonical) - 1)
            if method == "eth_getBlockByNumber":
                return self.block_by_number(params[0])
            if method == "eth_getBlockByHash":
                return self.blocks.get(params[0])
            if method == "eth_getBlockTransactionCountByHash":
                block = self.blocks.get(params[0])
                return None if block is None else hex(len(block["transactions"]))
            if method == "eth_mining":
                return bool(s.get("mining", True))
            if method == "eth_coinbase":
                return s["coinbase"]
            if method == "net_peerCount":
                return hex(int(s.get("peerCount", 0)))
            if method == "eth_newBlockFilter":
                fid = hex(self.next_filter)
                self.next_filter += 1
                self.filters[fid] = len(self.made)
                return fid
            if method == "eth_getFilterChanges":
                if params[0] not in self.filters:
                    raise RpcError("filter not found")
                changes = self.made[self.filters[params[0]]:]
                self.filters[params[0]] = len(self.made)
                return changes
            if method == "eth_uninstallFilter":
                return self.filters.pop(params[0], None) is not None
            if method == "eth_call":
                return self.call(params[0].get("to", ""), params[0].get("data") or params[0].get("input", "0x"))
        raise RpcError("the method %s does not exist/is not available" % method)


def item(items, index):
    if index >= len(items):
        raise RpcError("execution reverted")
    return items[index]


def uint_word(value):
    return "%064x" % value


def address_word(address):
    return address[2:].lower().rjust(64, "0")


def encode(*words):
    return "0x" + "".join(words)


def serve(chain, port):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            response = {"jsonrpc": "2.0", "id": request.get("id")}
            try:
                response["result"] = chain.handle(request.get("method"), request.get("params") or [])
            except RpcError as e:
                response["error"] = {"code": -32000, "message": str(e)}
            except (KeyError, IndexError, TypeError, ValueError) as e:
                response["error"] = {"code": -32602, "message": "invalid params: %s" % e}
            body = json.dumps(response).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, *args):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("chain node stand-in on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="chain node stand-in")
    parser.add_argument("--port", type=int, default=8545)
    parser.add_argument("--state", default=os.path.join(here, "state.json"))
    args = parser.parse_args()
    chain = Chain(args.state)
    threading.Thread(target=serve, args=(chain, args.port), daemon=True).start()
    while True:
        time.sleep(float(chain.state.get("blockTime", 1)))
        chain.produce()
        head = chain.blocks[chain.canonical[-1]]
        print("block %d %s miner %s difficulty %d txs %d" % (int(head["number"], 16), head["hash"][:10], head["miner"],
                                                             int(head["difficulty"], 16), len(head["transactions"])), flush=True)


if __name__ == "__main__":
    main()
