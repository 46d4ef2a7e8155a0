#!/usr/bin/env python3
"""Stand-in for the trained DeepCW models (model.onnx, model_narrow.onnx), which cannot be had here.

Writes two small ONNX graphs with the contract DeepCwStreamDecoder uses: input [1, 1, T, bins]
float32 (the normalised log spectrogram; 65 bins wide, 3 bins narrow), output [1, ceil(T/2), 42]
logits (output stride 2, blank = class 41). They do not read Morse: each output frame takes the
loudest bin of its input frame; above a threshold (a keyed tone) it scores the letter E (class 18),
below it (a quiet frame) it scores blank. So every key-down reads as one E.

Usage: python3 make_models.py <output folder>   (needs Debian's python3-onnx)
"""
import sys, os
from onnx import TensorProto, helper, save

CLASSES, BLANK, LETTER_E, GAIN = 42, 41, 18, 5.0


def model(bins, threshold):
    # logits = GAIN * (loudest bin - threshold) for E, the opposite for blank, -20 for the others
    weight = [0.0] * CLASSES
    bias = [-20.0] * CLASSES
    weight[LETTER_E], bias[LETTER_E] = GAIN, -GAIN * threshold
    weight[BLANK], bias[BLANK] = -GAIN, GAIN * threshold
    nodes = [
        helper.make_node("ReduceMax", ["spectrogram"], ["loudest"], axes=[3], keepdims=1),
        helper.make_node("Slice", ["loudest", "start", "end", "axis", "step"], ["strided"]),
        helper.make_node("Squeeze", ["strided", "channel"], ["frames"]),
        helper.make_node("MatMul", ["frames", "weight"], ["scaled"]),
        helper.make_node("Add", ["scaled", "bias"], ["logits"]),
    ]
    inits = [
        helper.make_tensor("start", TensorProto.INT64, [1], [0]),
        helper.make_tensor("end", TensorProto.INT64, [1], [2**62]),
        helper.make_tensor("axis", TensorProto.INT64, [1], [2]),
        helper.make_tensor("step", TensorProto.INT64, [1], [2]),
        helper.make_tensor("channel", TensorProto.INT64, [1], [1]),
        helper.make_tensor("weight", TensorProto.FLOAT, [1, CLASSES], weight),
        helper.make_tensor("bias", TensorProto.FLOAT, [CLASSES], bias),
    ]
    graph = helper.make_graph(
        nodes, "deepcw_stand_in",
        [helper.make_tensor_value_info("spectrogram", TensorProto.FLOAT, [1, 1, "T", bins])],
        [helper.make_tensor_value_info("logits", TensorProto.FLOAT, [1, "frames", CLASSES])],
        inits)
    return helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], ir_version=7)


out = sys.argv[1]
os.makedirs(out, exist_ok=True)
# Noise alone keeps the loudest of 65 bins near ln(1 + 3) after the decoder's normalisation; in the
# 3-bin band a keyed tone sets the noise quantile itself and reaches about ln(1 + 2.1).
save(model(65, 2.0), os.path.join(out, "model.onnx"))
save(model(3, 0.6), os.path.join(out, "model_narrow.onnx"))
